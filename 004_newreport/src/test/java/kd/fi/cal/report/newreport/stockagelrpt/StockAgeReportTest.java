package kd.fi.cal.report.newreport.stockagelrpt;

import static kd.fi.cal.report.newreport.ReportRuns.dec;
import static kd.fi.cal.report.newreport.ReportRuns.decimals;
import static kd.fi.cal.report.newreport.ReportRuns.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Date;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.impl.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.report.newreport.ReportRuns;

/**
 * The stock age report of cost account 2 (cal org 1, currency 7 with 2 decimals, multi-factory, storage org 9) as
 * of 2024-03-31: material M3 (group 30, standard cost) comes in with 5 without standard cost and goes out with 2 at
 * 24, gets a difference of 7.5 and a cal_bal balance of 10 at 100 with a difference of 5; material M4 (group 31,
 * actual cost) comes in with 1 at 9.555, once more with nothing, and has an old-model cal_balance balance of 3 at 30.
 * A record of cost account 5 is not selected. The records are booked in March; the balances are valid from their
 * period until before their end period (999999: open).
 */
class StockAgeReportTest {

    private static final String MARCH = "2024-03-15";

    private static final String SHOWN = "linetype,materialnumber,datatype,unionflag,baseqty,standardbaseqty,actualqty";

    @BeforeEach
    void seed() {
        EntityStore.clear();
        DynamicObject org = save("bos_org", "id", 9L);
        DynamicObject costType = save("cad_costtype", "id", 20L);
        DynamicObject m3 = save("bd_material", "id", 3L, "number", "M3", "group", 30L);
        DynamicObject m4 = save("bd_material", "id", 4L, "number", "M4", "group", 31L);
        save("cal_bd_costaccount", "id", 2L, "enable", "1", "calpolicy", save("cal_bd_calpolicy", "multifactoryaccount", true,
                "periodtype", 8L));
        save("bd_period", "periodtype", 8L, "periodyear", 2024, "periodnumber", 3, "begindate", Date.valueOf("2024-03-01"),
                "enddate", Date.valueOf("2024-03-31"));
        save("cal_bd_costtypeorg", "costaccount", 2L, "calorg", 1L, "bizstatus", "1", "effectdate", Date.valueOf("2024-01-01"),
                "invaliddate", Date.valueOf("2025-01-01"), "storageorgunit", org, "costtype", costType);
        // Of two standard costs the one that took effect last counts, with its elements summed: 12.
        matCost(costType, m3, "2023-06-01", "10");
        matCost(costType, m3, "2024-01-01", "8", "4");
        costRecord(2L, "IN", m3, "D", MARCH, "baseqty", "5");
        costRecord(2L, "OUT", m3, "D", MARCH, "baseqty", "2", "standardcost", "24");
        costRecord(2L, "IN", m4, "A", MARCH, "baseqty", "1", "actualcost", "9.555");
        costRecord(2L, "IN", m4, "A", MARCH);
        costRecord(5L, "IN", m4, "A", MARCH, "baseqty", "4", "actualcost", "40");
        diff(m3, org, MARCH, "7.5");
        bal(m3, org, 202403, 999999, "10 100 5 0");
        balance(m4, org, 202402, 999999, "3 0 0 30");
    }

    @Test
    void runsTheRecordsDifferencesAndBalancesIntoSignedRowsAndATotal() {
        // Issues count negative, a difference counts no quantity, a balance enters with its end stock; the amounts go
        // once the total is made.
        assertEquals(Arrays.asList(
                "0 M3 cal_costrecord_subentity 1 5 5 0",
                "0 M3 cal_costrecord_subentity 1 -2 -2 0",
                "0 M3 cal_stdcostdiffbill 1 0 0 0",
                "0 M3 cal_bal 1 10 10 0",
                "0 M4 cal_costrecord_subentity 1 1 0 1",
                "0 M4 cal_balance 1 3 0 3",
                "1 合计 null null 17 13 4"), rows(query(param(true, false)), SHOWN));
    }

    @Test
    void joinsStandardCostsAndFlagsTheRowsUnitedOnlyWhereACalOrgSharesDifferences() {
        String sums = "linetype,materialnumber,baseqty,standardbaseqty,actualqty,standardamount,actualamount";
        // Amounts are rounded to the currency's 2 decimals. With differences: M3's receipt is priced at 12, the
        // difference and the balance's difference count.
        assertEquals(Collections.singletonList("1 合计 17 13 4 148.5 39.56"), rows(query(param(true, true)), sums));
        // Without: the receipt keeps no standard amount, differences count nothing, and no row is flagged united.
        assertEquals(Collections.singletonList("1 合计 17 13 4 76 39.56"), rows(query(param(false, true)), sums));
        assertEquals(Arrays.asList("0", "0", "0", "0", "0", "0", "null"), rows(query(param(false, false)), "unionflag"));
    }

    @Test
    void sumsEachMaterialGroupBeforeTheTotalWhenAsked() {
        StockAgeReportBplatParam param = param(true, true);
        param.setMaterialClassSum(true);
        assertEquals(Arrays.asList("31 1 4 0 4 0 39.56", "30 1 13 13 0 148.5 0", "null 2 17 13 4 148.5 39.56"),
                rows(query(param), "materialgroup,orderinex,baseqty,standardbaseqty,actualqty,standardamount,actualamount"));
    }

    @Test
    void countsTheRecordsBookedUpToTheEndDateAndTheBalancesValidInItsPeriod() {
        DynamicObject m3 = BusinessDataServiceHelper.loadSingle(3L, "bd_material");
        DynamicObject m4 = BusinessDataServiceHelper.loadSingle(4L, "bd_material");
        DynamicObject org = BusinessDataServiceHelper.loadSingle(9L, "bos_org");
        // Booked in April, and balances that their next rows superseded by March: the total stays as before.
        costRecord(2L, "IN", m4, "A", "2024-04-05", "baseqty", "6", "actualcost", "60");
        diff(m3, org, "2024-04-05", "2");
        bal(m3, org, 202401, 202403, "5 200 0 0");
        balance(m4, org, 202401, 202402, "4 0 0 40");
        assertEquals(Collections.singletonList("1 合计 17 13 4 148.5 39.56"),
                rows(query(param(true, true)), "linetype,materialnumber,baseqty,standardbaseqty,actualqty,standardamount,actualamount"));
    }

    private static StockAgeReportBplatParam param(boolean containDiffer, boolean onlyShowSumRow) {
        StockAgeReportBplatParam param = new StockAgeReportBplatParam();
        param.getContainDiffermap().put(1L, containDiffer);
        param.getCostAccountCurrencyMap().put(2L, 7L);
        param.getCurrencyAmtprecisionMap().put(7L, 2);
        param.setLocalcurrency(save("bd_currency", "id", 7L));
        param.setAmountPrecision(2);
        param.setCostaccountIdSet(Collections.singleton(2L));
        param.setCalOrgIdSet(Collections.singleton(1L));
        param.setEndDate(Date.valueOf("2024-03-31"));
        param.setOnlyShowSumRow(onlyShowSumRow);
        return param;
    }

    /** Queries the report as the report page does, with the parameter object that the report's filter fills. */
    private static ReportView query(StockAgeReportBplatParam param) {
        return ReportRuns.query("cal_stockagelrpt", ReportRuns.queryParam(StockAgeReportBplatParam.class.getName(), param));
    }

    private static List<String> rows(ReportView view, String cols) {
        return ReportRuns.rows(view, cols.split(","));
    }

    private static void costRecord(long costaccount, String calbilltype, DynamicObject material, String accounttype,
            String bookdate, String... decimals) {
        DynamicObject record = save("cal_costrecord", "costaccount", costaccount, "calorg", 1L, "calbilltype", calbilltype,
                "storageorgunit", 9L, "bookdate", Date.valueOf(bookdate));
        DynamicObject entry = record.getDynamicObjectCollection("entry").addNew();
        entry.set("material", material);
        entry.set("accounttype", accounttype);
        for (String name : new String[]{"baseqty", "standardcost", "actualcost"}) {
            entry.set(name, dec("0"));
        }
        for (int i = 0; i < decimals.length; i += 2) {
            entry.set(decimals[i], dec(decimals[i + 1]));
        }
        SaveServiceHelper.save(new DynamicObject[]{record});
    }

    /** A standard cost difference bill of cost account 2 with one entry of the material. */
    private static void diff(DynamicObject material, DynamicObject org, String bookdate, String adjustamt) {
        DynamicObject diff = BusinessDataServiceHelper.newDynamicObject("cal_stdcostdiffbill");
        for (Object[] kv : new Object[][]{{"costaccount", 2L}, {"calorg", 1L}, {"biztype", "A"}, {"createtype", "C2"},
                {"bookdate", Date.valueOf(bookdate)}}) {
            diff.set((String) kv[0], kv[1]);
        }
        DynamicObject diffEntry = diff.getDynamicObjectCollection("entryentity").addNew();
        diffEntry.set("material", material);
        diffEntry.set("storageorgunit", org);
        diffEntry.set("accounttype", "D");
        diffEntry.set("adjustamt", dec(adjustamt));
        SaveServiceHelper.save(new DynamicObject[]{diff});
    }

    /** A cal_bal balance (quantity, standard cost, difference, actual cost) of a standard cost material. */
    private static void bal(DynamicObject material, DynamicObject org, int period, int endperiod, String amounts) {
        save("cal_bal", decimals("baseqty_bal,standardcost_bal,costdiff_bal,actualcost_bal", amounts, "costaccount", 2L,
                "calorg", 1L, "material", material, "storageorgunit", org, "accounttype", "D", "period", period,
                "endperiod", endperiod));
    }

    /** An old-model cal_balance balance (quantity, standard cost, difference, actual cost) of an actual cost material. */
    private static void balance(DynamicObject material, DynamicObject org, int period, int endperiod, String amounts) {
        save("cal_balance", decimals("periodendqty,periodendstandardcost,periodendcostdiff,periodendactualcost", amounts,
                "costaccount", 2L, "calorg", 1L, "material", material, "storageorgunit", org, "accounttype", "A", "period",
                period, "endperiod", endperiod));
    }

    private static void matCost(DynamicObject costType, DynamicObject material, String effectdate, String... standardcosts) {
        DynamicObject info = BusinessDataServiceHelper.newDynamicObject("cad_matcostinfo");
        for (Object[] kv : new Object[][]{{"enable", "1"}, {"status", "C"}, {"keycol", "1"}, {"costtype", costType},
                {"material", material}, {"effectdate", Date.valueOf(effectdate)}, {"expdate", Date.valueOf("2099-12-31")}}) {
            info.set((String) kv[0], kv[1]);
        }
        for (String standardcost : standardcosts) {
            DynamicObject entry = info.getDynamicObjectCollection("entryentity").addNew();
            entry.set("standardcost", dec(standardcost));
            entry.set("element", 0L);
            entry.set("subelement", 0L);
        }
        SaveServiceHelper.save(new DynamicObject[]{info});
    }
}
