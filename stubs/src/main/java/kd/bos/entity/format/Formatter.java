// Stand-in for the platform class kd.bos.entity.format.Formatter: builds a java.text.Format from a user's format
// settings: grouped thousands, the set number of decimals (half up), a currency with its symbol in front.
package kd.bos.entity.format;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.Format;

public class Formatter {
    private final FormatTypes type;

    public Formatter(FormatTypes type) {
        this.type = type;
    }

    public Format getFormat(FormatObject formatObject) {
        NumberFormat settings = type == FormatTypes.Currency ? formatObject.getCurrencyFormat()
                : formatObject.getNumberFormat();
        DecimalFormat format = new DecimalFormat("#,##0");
        format.setMinimumFractionDigits(settings.getMinimumFractionDigits());
        format.setMaximumFractionDigits(settings.getMinimumFractionDigits());
        format.setRoundingMode(RoundingMode.HALF_UP);
        if (type == FormatTypes.Currency) {
            format.setPositivePrefix(formatObject.getCurrencyFormat().getCurrencySymbols());
            format.setNegativePrefix("-" + formatObject.getCurrencyFormat().getCurrencySymbols());
        }
        return format;
    }
}
