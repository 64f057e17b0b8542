/*
 * Checks the stock difference detail report, which runs an end balance row by row through cost
 * records and difference adjustment bills. seed empties the store and saves two periods, one
 * opening balance, three bills and a parameter for 2024-01..2024-02. Tests may change the
 * parameter or add bills before query runs the report through ReportRuns. bill puts the HEADER
 * keys on the bill and every other key on its single entry.
 */
package kd.fi.cal.report.newreport.stockdiffdetaillrpt.handle;

import static kd.fi.cal.report.newreport.ReportRuns.rows;
import static kd.fi.cal.report.newreport.ReportRuns.dec;
import static kd.fi.cal.report.newreport.ReportRuns.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Date;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.impl.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.report.newreport.ReportRuns;
import kd.fi.cal.report.newreport.stockdiffdetaillrpt.StockDiffDetailReportParam;

class StockDiffDetailReportHandleTest {

    private static final String SHOWN =
            "billno,billtype,periodendqty,periodendamount,periodenddifferamount,periodendstandardamount";

    /**
     * Keys that belong to the bill head; bill sets any other key on the entry.
     */
    private static final List<String> HEADER = Arrays.asList("calbilltype", "biztype", "difftype", "createtype");

    /**
     * Index 0 is 2024-01 and index 1 is 2024-02; bill takes the index as its period argument.
     */
    private DynamicObject[] periods;

    private StockDiffDetailReportParam param;

    /**
     * Periods 2024-01 and 2024-02, the opening balance of 2024-01, an inbound record and a difference adjustment in
     * 2024-01, an outbound record in 2024-02; the report is queried from 2024-01.
     */
    @BeforeEach
    void seed() {
        EntityStore.clear();
        periods = new DynamicObject[]{save("bd_period", "periodyear", 2024, "periodnumber", 1),
            save("bd_period", "periodyear", 2024, "periodnumber", 2)};
        // Same cal org 1, cost account 2 and material 3 as every bill. It opens 2024-01 at 10,
        // 1000, difference 50 and standard 950, where 950 + 50 = 1000.
        save("cal_balance", "year", 2024, "month", 1, "calorg", 1L, "costaccount", 2L, "material", 3L,
                "periodbeginqty", dec("10"), "periodbeginactualcost", dec("1000"), "periodbegincostdiff", dec("50"),
                "beginstandardcost", dec("950"));
        // Receives 5 at standard 500: the end becomes 15, 1500, difference 50, standard 1450.
        bill("cal_costrecord", "R1", 0, "2024-01-10", "calbilltype", "IN", "accounttype", "D", "baseqty", dec("5"),
                "standardcost", dec("500"));
        // Issues 3 at standard 300 in 2024-02: 15 - 3 = 12, 1520 - 300 = 1220, 1450 - 300 = 1150,
        // and the difference stays 70.
        bill("cal_costrecord", "R2", 1, "2024-02-10", "calbilltype", "OUT", "accounttype", "D", "baseqty", dec("3"),
                "standardcost", dec("300"));
        // Changes only the difference: 50 + 20 = 70 and 1500 + 20 = 1520, while the standard stays
        // 1450.
        bill("cal_costadjustbill", "A1", 0, "2024-01-20", "biztype", "A", "difftype", "M", "createtype", "C2",
                "adjustamt", dec("20"));
        param = new StockDiffDetailReportParam();
        param.setStartPeriod(periods[0]);
        param.setFilter_startPeriodNumber(202401);
        param.setFilter_endPeriodNumber(202402);
        param.setPeriodNumberList(Arrays.asList(202401, 202402));
    }

    @Test
    void runsOpeningBalanceMovementsAndDifferencesIntoPeriodEndBalances() {
        // Each period starts with its opening row (the start period's from the balance); each row carries on
        // the running end balance, where actual cost = standard cost + difference.
        assertEquals(Arrays.asList(
                "null 期初余额 10 1000 50 950",
                "R1 cal_costrecord 15 1500 50 1450",
                "A1 cal_costadjustbill 15 1520 70 1450",
                "null 期初余额 15 1520 70 1450",
                "R2 cal_costrecord 12 1220 70 1150"),
                rows(query(), SHOWN.split(",")));
    }

    @Test
    void dropsTheRecordsWithoutInOrOutOnlyWhenTheFilterAsks() {
        // Zero quantity and cost, account type S, dated 2024-01-25: it sorts after A1 and leaves
        // the balance at 15 1520 70 1450.
        bill("cal_costrecord", "R3", 0, "2024-01-25", "calbilltype", "IN", "accounttype", "S", "baseqty", dec("0"),
                "standardcost", dec("0"));
        assertEquals("R3 cal_costrecord 15 1520 70 1450", rows(query(), SHOWN.split(",")).get(3));

        // With the flag set, only the zero record goes; the opening rows and the other bills keep
        // their order.
        param.setNoShowZeroInOut(true);
        assertEquals(Arrays.asList("null", "R1", "A1", "null", "R2"), rows(query(), "billno"));
    }

    @Test
    void startsFromTheBalanceOfTheStartPeriodWithoutTheEarlierBills() {
        // The 2024-02 balance holds what January's bills ran up to; starting there, R1 and A1 are
        // not read and the opening row comes from this balance.
        save("cal_balance", "year", 2024, "month", 2, "calorg", 1L, "costaccount", 2L, "material", 3L,
                "periodbeginqty", dec("15"), "periodbeginactualcost", dec("1520"), "periodbegincostdiff", dec("70"),
                "beginstandardcost", dec("1450"));
        param.setStartPeriod(periods[1]);
        param.setFilter_startPeriodNumber(202402);

        assertEquals(Arrays.asList("null 期初余额 15 1520 70 1450", "R2 cal_costrecord 12 1220 70 1150"),
                rows(query(), SHOWN.split(",")));
    }

    /** A bill of the period with one entry of the material; the values (name, value, ...) of HEADER go to the bill. */
    private void bill(String entity, String billno, int period, String bookdate, Object... keyValues) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        // Name and value pairs shared by every bill; cal org 1 and cost account 2 match the
        // balance.
        Object[] values = {"billno", billno, "calorg", 1L, "costaccount", 2L, "period", periods[period],
            "bookdate", Date.valueOf(bookdate), "billtype", save("bos_billtype", "name", entity)};
        for (int i = 0; i < values.length; i += 2) {
            bill.set((String) values[i], values[i + 1]);
        }
        // Cost records keep their lines in entry, adjustment bills in entryentity.
        String entryName = entity.equals("cal_costrecord") ? "entry" : "entryentity";
        DynamicObject entry = bill.getDynamicObjectCollection(entryName).addNew();
        entry.set("material", 3L);
        // Reads keyValues in pairs, so an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keyValues.length; i += 2) {
            (HEADER.contains(keyValues[i]) ? bill : entry).set((String) keyValues[i], keyValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }

    private ReportView query() {
        // Passes the current param, so changes a test makes before the call take effect on this
        // run.
        return ReportRuns.query("cal_stockdiffdetaillrpt",
                ReportRuns.queryParam(StockDiffDetailReportParam.class.getName(), param));
    }
}
