/*
 * Converts a standard-currency amount back into a source-currency amount using one exchange-rate
 * table. The standard currency, the rate table and an optional fixed quote direction are set at
 * construction. Each call first works out whether the quote is indirect, either from convertMode
 * or from the currency pair's conversion config for the business date. It then fetches the rate
 * for that date and multiplies or divides by it, rounding to the source currency's amount
 * precision.
 */
package kd.fi.cal.business.sharemodel;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 按汇率表折算本位币金额
 */
public class StandardAmtExchange implements IStandardAmtExchange {

    private DynamicObject standardCurrency;
    private long exRateTableId;
    /**
     * 折算方式：1直接汇率（原币×汇率=本位币），2间接汇率（原币÷汇率=本位币）；为空时按币别的汇率转换配置
     */
    private String convertMode;

    /**
     * The boxed table id is unboxed when this delegates, so it must not be null; the null
     * convertMode makes every call read the direction from the currency pair's config.
     */
    public StandardAmtExchange(DynamicObject standardCurrency, Long exRateTableId) {
        this(standardCurrency, exRateTableId, null);
    }

    public StandardAmtExchange(DynamicObject standardCurrency, long exRateTableId, String convertMode) {
        this.standardCurrency = standardCurrency;
        this.exRateTableId = exRateTableId;
        this.convertMode = convertMode;
    }

    /**
     * 原币金额按原币精度四舍五入，如本位币 712.35、汇率 7.12345 得 100.00；同币别不折算，无汇率时为0
     */
    @Override
    public BigDecimal exchangeToSourceAmt(BigDecimal standardAmt, DynamicObject sourceCurrency, Date bizdate) {
        // A null amount gives zero instead of failing.
        if (standardAmt == null) {
            return BigDecimal.ZERO;
        }
        // sourceCurrency must be non-null, and both currencies must carry an id.
        long sourceCurrencyId = sourceCurrency.getLong("id");
        long standardCurrencyId = standardCurrency.getLong("id");
        if (sourceCurrencyId == standardCurrencyId) {
            return standardAmt;
        }
        // Any convertMode other than "2", including "1" or an unknown code, is handled as a direct
        // quote.
        boolean isIndirect = convertMode == null
                ? BaseDataServiceHelper.getRateConversionConfig(sourceCurrencyId, standardCurrencyId, bizdate)
                : "2".equals(convertMode);
        BigDecimal rate = BaseDataServiceHelper.getExchangeRateByQuoteType(sourceCurrencyId, standardCurrencyId,
                exRateTableId, bizdate, isIndirect);
        // A missing or zero rate gives zero, so the division below never divides by zero.
        if (rate == null || rate.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }
        int amtPrecision = sourceCurrency.getInt("amtprecision");
        // Indirect multiplies: standard 10, rate 7.1, precision 2 gives 71.00. Direct divides to
        // the precision in one step.
        return isIndirect ? standardAmt.multiply(rate).setScale(amtPrecision, RoundingMode.HALF_UP)
                : standardAmt.divide(rate, amtPrecision, RoundingMode.HALF_UP);
    }
}
