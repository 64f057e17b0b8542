/*
 * Checks ExchangeRateHelper against a rate table reached through the cost account's calculation
 * policy. It covers a direct and an indirect quote, the identity rate for equal currencies and the
 * two rates of a conversion through USD. It also covers the error raised when neither a direct
 * rate nor a USD rate exists. setUp saves the currencies, the table, the account and five rate
 * rows fresh for every test.
 */
package kd.fi.cal.common.helper;

import static kd.fi.cal.common.helper.DeleteVoucherValidHelperTest.date;
import static kd.fi.cal.common.helper.DeleteVoucherValidHelperTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.impl.EntityStore;

public class ExchangeRateHelperTest {

    /**
     * Mid-March 2024 falls after the January rates and before the June one, so it selects the
     * first EUR rate.
     */
    private static final Date BIZ_DATE = date(2024, 3, 15);
    private DynamicObject cny;
    private DynamicObject eur;
    private DynamicObject jpy;
    private DynamicObject costAccount;

    @BeforeEach
    public void setUp() {
        EntityStore.clear();
        cny = save("bd_currency", "id", 1L, "name", "人民币");
        save("bd_currency", "id", 6L, "name", "美元");
        eur = save("bd_currency", "id", 3L, "name", "欧元");
        jpy = save("bd_currency", "id", 4L, "name", "日元");
        DynamicObject table = save("bd_exratetable", "number", "T1");
        costAccount = save("cal_bd_costaccount", "calpolicy", save("cal_bd_calpolicy", "exratetable", table));
        // Arguments are source currency id, target currency id, rate, effective date and quote
        // type; EUR to CNY changes from 7.8 to 7.9 in June.
        rate(table, 3L, 1L, "7.8", date(2024, 1, 1), "1");
        rate(table, 3L, 1L, "7.9", date(2024, 6, 1), "1");
        // The JPY rate is stored with quote type 2, and getExchangeRate returns it as 20, that is
        // 1 / 0.05.
        rate(table, 4L, 1L, "0.05", date(2024, 1, 1), "2");
        rate(table, 3L, 6L, "1.1", date(2024, 1, 1), "1");
        rate(table, 6L, 1L, "7.1", date(2024, 1, 1), "1");
    }

    private static void rate(DynamicObject table, long from, long to, String rate, Date effectDate, String quoteType) {
        save("bd_exrate_tree", "exratetable", table, "orgcur", from, "cur", to, "excval", new BigDecimal(rate),
                "effectdate", effectDate, "quotetype", quoteType);
    }

    @Test
    public void convertsByDirectAndIndirectQuote() {
        ExchangeRateHelper direct = new ExchangeRateHelper(eur, cny, costAccount, BIZ_DATE);
        BigDecimal eurRate = direct.getExchangeRate();
        assertEquals(0, new BigDecimal("7.8").compareTo(eurRate));
        assertEquals("1", direct.getConvertModeMap().get("exchangeRate"));
        // 100.05 × 7.8 = 780.390, which at scale 2 is 780.39.
        assertEquals(new BigDecimal("780.39"), direct.getTargetAmount(eurRate, new BigDecimal("100.05"), 2, "1"));

        ExchangeRateHelper indirect = new ExchangeRateHelper(jpy, cny, costAccount, BIZ_DATE);
        BigDecimal jpyRate = indirect.getExchangeRate();
        assertEquals(0, new BigDecimal("20").compareTo(jpyRate));
        assertEquals("2", indirect.getConvertModeMap().get("exchangeRate"));
        // Under quote type 2 the amount is divided: 1000.05 / 20 = 50.0025, which at scale 3 gives
        // 50.003, so halves round up.
        assertEquals(new BigDecimal("50.003"), indirect.getTargetAmount(jpyRate, new BigDecimal("1000.05"), 3, "2"));
        // Equal currencies give exactly BigDecimal.ONE, scale included, because this uses
        // assertEquals rather than compareTo.
        assertEquals(BigDecimal.ONE, new ExchangeRateHelper(cny, cny, costAccount, BIZ_DATE).getExchangeRate());
    }

    @Test
    public void convertsThroughUsdAndRefusesAMissingRate() {
        // EUR to CNY through USD gives the EUR-to-USD rate 1.1 under exchangeRate4TargetUSD and
        // the USD-to-CNY rate 7.1 under exchangeRate4sourceUSD.
        Map<String, BigDecimal> rates = new ExchangeRateHelper(eur, cny, costAccount, BIZ_DATE).getExchangeRate4TargetUSD();
        assertEquals(0, new BigDecimal("1.1").compareTo(rates.get("exchangeRate4TargetUSD")));
        assertEquals(0, new BigDecimal("7.1").compareTo(rates.get("exchangeRate4sourceUSD")));

        // The id-based constructor for JPY to CNY finds no JPY-to-USD row, so the USD path throws.
        // The message names both currencies by the names saved in setUp.
        KDBizException e = assertThrows(KDBizException.class,
                () -> new ExchangeRateHelper(4L, 1L, costAccount.getLong("id"), BIZ_DATE).getExchangeRate4TargetUSD());
        assertEquals("交易币种“日元”与本位币“人民币”没有汇率关系，并且交易币种“日元”与“美元”没有汇率关系，请先维护汇率表。", e.getMessage());
    }
}
