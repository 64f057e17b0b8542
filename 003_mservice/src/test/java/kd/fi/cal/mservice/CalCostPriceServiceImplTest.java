/*
 * Tests the price and cost services of CalCostPriceServiceImpl. These cover a weighted-average
 * price from current balances, mapping cost fields to bill fields both ways, a day average price
 * from cost records, and checking and spreading a cost over every cost book's entries. They also
 * cover caching a period's opening balances. The raw tables t_cal_calcostrecordentry and
 * t_cal_costrecord_detail are filled by SQL and not held in EntityStore, so clean() empties them
 * separately.
 */
package kd.fi.cal.mservice;

import static kd.fi.cal.mservice.Records.first;
import static kd.fi.cal.mservice.Records.record;
import static kd.fi.cal.mservice.Records.row;
import static kd.fi.cal.mservice.Records.save;
import static kd.fi.cal.mservice.Records.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.orm.impl.EntityStore;

class CalCostPriceServiceImplTest {

    private final CalCostPriceServiceImpl service = new CalCostPriceServiceImpl();

    @BeforeEach
    void clean() {
        EntityStore.clear();
        Records.dbParams();
        // The cost-update test inserts into these tables directly, so EntityStore.clear() alone
        // would leave its rows behind.
        DB.execute(Records.CAL, "delete from t_cal_calcostrecordentry");
        DB.execute(Records.CAL, "delete from t_cal_costrecord_detail");
    }

    @Test
    void pricesByTheWeightedAverageOfTheCurrentBalances() {
        // Current rows carry endperiod 999999: quantity 10 with element costs 60 + 40 = 100, and
        // quantity 5 with cost 150.
        balance(999999, 202401, "10", "60", "40");
        balance(999999, 202402, "5", "150");
        // This row ended in 202312; counting it would give 251 / 115 instead of the expected
        // price.
        balance(202312, 202301, "100", "1");
        Map<Object, Map<String, Object>> params = new HashMap<>();
        Map<String, Object> param = new HashMap<>();
        param.put("costaccount", 1L);
        param.put("material", 501L);
        params.put("row1", param);

        // (100 + 150) / (10 + 5) = 250 / 15 = 16.6666666667, kept to 10 decimal places.
        assertEquals(new BigDecimal("16.6666666667"), service.getPrice(params).get("row1").get("price"));
        // With costprice_scm_new on and an enabled scheme for price object "X", the
        // external-system call returns the same price plus the scheme's costprice value.
        Records.dbParams("costprice_scm_new", "true");
        DynamicObject scheme = record("cal_pricescheme", "priceobject", "X", "enable", "1");
        row(scheme, "entry", "costprice", "YS-DQJQPJ-001");
        save(scheme);
        Map<String, Object> price = service.getPrice4ExtSys("X", params).get("row1");
        assertEquals(Arrays.asList(new BigDecimal("16.6666666667"), "YS-DQJQPJ-001"), Arrays.asList(price.get("price"), price.get("costprice")));
    }

    @Test
    void mapsCostFieldsToBillFieldsBothWays() {
        // A single mapping row links cost field materialcost to bill field amount for
        // im_purinbill.
        DynamicObject config = record("cal_fieldmapconfig", "calfield", "materialcost");
        row(config, "entryentity", "billtype", "im_purinbill", "billfield", "amount");
        save(config);

        // getBillFields keys by cost field, and getBizBillFields is the reverse map keyed by bill
        // field.
        assertEquals(Collections.singletonMap("materialcost", "amount"), service.getBillFields(Collections.singleton("im_purinbill")).get("im_purinbill"));
        assertEquals(Collections.singletonMap("amount", "materialcost"), service.getBizBillFields(Collections.singleton("im_purinbill")).get("im_purinbill"));
    }

    @Test
    void averagesInAndOutCostRecordsUpToTheDay() {
        Date day = new Date(1_700_000_000_000L);
        dayRecord("IN", day, "4", "40");
        dayRecord("OUT", day, "1", "10");
        // A day later; including it would move the average far from 10, e.g. (40 + 600) / (4 + 6)
        // = 64.
        dayRecord("IN", new Date(day.getTime() + 86_400_000L), "6", "600");

        // The key is calorg and material joined by "|"; the first day's IN 40 / 4 and OUT 10 / 1
        // both give 10.
        assertEquals(Collections.singletonMap("10|501", new BigDecimal("10.0000000000")),
                service.getDayAvgPrice(Collections.singleton(10L), day, Collections.singleton(501L), null));
    }

    @Test
    void checksAndSpreadsTheCostOverTheEntriesOfEveryCostBook() {
        DynamicObject period = save("bd_period", "periodyear", 2024, "periodnumber", 5);
        DynamicObject subElement = save("cad_subelement", "type", "1", "enable", true, "number", "01");
        save("cad_elementdetail", "element", 91L, "subelement", subElement.getLong("id"));
        DynamicObject currency = save("bd_currency", "amtprecision", 2);
        DynamicObject sysCtrl = record("cal_sysctrlentity");
        List<Long> entryIds = new ArrayList<>();
        // Books 1 and 2 each get a current period, a cost record for bill 600 entry 601 with
        // quantity 4, and matching raw rows.
        for (long account = 1; account <= 2; account++) {
            row(sysCtrl, "entry", "costaccount", account, "currentperiod", period);
            // Exchange rate 2 and a currency of amount precision 2 drive the expected local
            // amounts below.
            DynamicObject costRecord = record("cal_costrecord", "costaccount", account, "bizentityobject", "im_purinbill", "bizbillid", 600L,
                    "exchangerate", new BigDecimal("2"), "billstatus", "C", "issplitcreate", false, "issplit", false, "isvoucher", false,
                    "period", period, "localcurrency", currency, "billno", "R" + account);
            row(costRecord, "entry", "bizbillentryid", 601L, "material", 501L, "baseqty", new BigDecimal("4"),
                    "materialcost", BigDecimal.ZERO, "actualcost", BigDecimal.ZERO, "accounttype", "A");
            long entryId = save(costRecord).getDynamicObjectCollection("entry").get(0).getLong("id");
            entryIds.add(entryId);
            sql("insert into t_cal_calcostrecordentry (fentryid, fbaseqty) values (?, 4)", entryId);
            // The detail row uses the type-"1" sub-element linked to element 91 through
            // cad_elementdetail.
            sql("insert into t_cal_costrecord_detail (fentryid, fcostsubelementid, fbaseqty) values (?, ?, 4)", entryId, subElement.getLong("id"));
        }
        save(sysCtrl);
        Map<String, Object> param = new HashMap<>();
        param.put("entityobject", "im_purinbill");
        param.put("billid", 600L);
        param.put("entryid", 601L);
        param.put("cost", new BigDecimal("50"));
        param.put("qty", new BigDecimal("5"));

        // A requested quantity of 5 against an actual 4 yields one message per cost book, hence
        // two.
        assertEquals("[本次更新期望总数量5与实际总数量4不一致, 本次更新期望总数量5与实际总数量4不一致]",
                service.checkBizLegality(Collections.singletonList(param)).get("errmsg"));
        // The update rejects the same mismatch, joining the messages with ";".
        assertEquals("接口校验出现异常：本次更新期望总数量5与实际总数量4不一致。;本次更新期望总数量5与实际总数量4不一致。",
                assertThrows(KDBizException.class, () -> service.updateCalCostRecord(Collections.singletonList(param))).getMessage());
        param.put("qty", new BigDecimal("4"));
        assertEquals(Boolean.TRUE, service.checkBizLegality(Collections.singletonList(param)).get("success"));
        service.updateCalCostRecord(Collections.singletonList(param));

        for (Long entryId : entryIds) {
            // Cost 50 times exchange rate 2 gives 100 on each book's entry, and 100 / 4 gives the
            // unit cost 25.
            assertEquals("100|100|25", cost("select fmaterialcost, factualcost, funitactualcost from t_cal_calcostrecordentry where fentryid = ?", entryId));
            assertEquals("100|25", cost("select factualcost, funitactualcost from t_cal_costrecord_detail where fentryid = ?", entryId));
        }
    }

    @Test
    void cachesTheOpeningBalancesOfThePeriod() {
        DynamicObject period = save("bd_period", "periodyear", 2024, "periodnumber", 5);
        balance(999999, 202401, "10", "60", "40");
        balance(999999, 202405, "7", "70");
        balance(202404, 202403, "3", "30");

        // Returns a cache id that Algo.getCacheDataSet turns back into the cached rows.
        String cacheId = service.getPeriodBeginCostPriceByCache(1L, period.getLong("id"), null, Collections.singleton(501L), false);

        List<String> rows = new ArrayList<>();
        for (Row row : Algo.getCacheDataSet(cacheId).toDataSet(Algo.create("test"), false)) {
            rows.add(row.getBigDecimal("baseqty").stripTrailingZeros().toPlainString() + "/" + row.getBigDecimal("actualcost").stripTrailingZeros().toPlainString());
        }
        // For period 2024/5, only the row opened in 202401 and still current is expected; its two
        // element costs sum to 100, while the row starting in 202405 and the one ending in 202404
        // are excluded.
        assertEquals(Collections.singletonList("10/100"), rows);
    }

    /**
     * Every balance shares book 1, org 10, material 501 and storage org 5; each given cost becomes
     * one element row under element 91 and sub-element 92.
     */
    private static void balance(int endPeriod, int period, String qty, String... elementCosts) {
        DynamicObject balance = record("cal_balance_subentity", "costaccount", 1L, "calorg", 10L, "material", 501L, "storageorgunit", 5L,
                "endperiod", endPeriod, "period", period, "periodendqty", new BigDecimal(qty));
        for (String cost : elementCosts) {
            row(balance, "entryentity", "costelement", 91L, "costsubelement", 92L, "sub_periodendactualcost", new BigDecimal(cost));
        }
        save(balance);
    }

    /**
     * An audited cost record in org 10 with one entry for material 501.
     */
    private static void dayRecord(String calBillType, Date bookDate, String qty, String cost) {
        DynamicObject record = record("cal_costrecord", "calorg", 10L, "bookdate", bookDate, "billstatus", "C", "calbilltype", calBillType);
        row(record, "entry", "material", 501L, "baseqty", new BigDecimal(qty), "actualcost", new BigDecimal(cost));
        save(record);
    }

    /**
     * Reads the first row of the query and joins its BigDecimal columns with "|" after stripping
     * trailing zeros.
     */
    private static String cost(String sql, Long entryId) {
        List<String> values = new ArrayList<>();
        for (Object value : first(sql, entryId)) {
            values.add(((BigDecimal) value).stripTrailingZeros().toPlainString());
        }
        return String.join("|", values);
    }
}
