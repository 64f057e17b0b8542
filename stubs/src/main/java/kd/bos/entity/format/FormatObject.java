// Stand-in for the platform class kd.bos.entity.format.FormatObject: a user's format settings for numbers and
// currency amounts.
package kd.bos.entity.format;

public class FormatObject {
    private final NumberFormat numberFormat = new NumberFormat();
    private final CurrencyFormat currencyFormat = new CurrencyFormat();

    public NumberFormat getNumberFormat() {
        return numberFormat;
    }

    public CurrencyFormat getCurrencyFormat() {
        return currencyFormat;
    }
}
