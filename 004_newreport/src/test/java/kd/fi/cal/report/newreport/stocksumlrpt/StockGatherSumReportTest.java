/*
 * Checks the stock summary report over balance tables and allocated adjustment bills. Each test
 * saves balances and adjustments, builds a parameter with param and changes it as needed. query
 * runs the report through ReportRuns and renders cost account, material, period number, line type
 * and the AMOUNTS values, sorted. The tests cover carrying balances into periods without rows, the
 * hedging rows of an adjustment, which balance table is read, and the end quantity filter with
 * totals.
 */
package kd.fi.cal.report.newreport.stocksumlrpt;

import static kd.fi.cal.report.newreport.ReportRuns.dec;
import static kd.fi.cal.report.newreport.ReportRuns.decimals;
import static kd.fi.cal.report.newreport.ReportRuns.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.impl.EntityStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.report.newreport.ReportRuns;

class StockGatherSumReportTest {

    /**
     * Begin, in, out and end, each as quantity and amount; balance maps its values onto them in
     * this order.
     */
    private static final String AMOUNTS = "periodbeginqty,periodbeginamount,periodinqty,periodinamount,periodoutqty,"
            + "periodoutamount,periodendqty,periodendamount";

    @BeforeEach
    void clear() {
        EntityStore.clear();
    }

    @Test
    void spreadsBalancesOverTheReportPeriodsWithHedgedAdjustmentsAndTotalsPerCostAccountAndPeriod() {
        // Ends 2024-01 at 10 1000, which 2024-02 shows as its begin and end because no 202402 row
        // of it exists.
        balance("cal_bal", 2L, 3L, 202401, "0 0 10 1000 0 0 10 1000");
        balance("cal_bal", 2L, 3L, 202403, "10 1000 0 0 4 400 6 600");
        // Its cost account starts in 202403, so no 202402 row shows, and 202403 carries 2 50 as
        // its begin and end.
        balance("cal_bal", 5L, 4L, 202402, "0 0 2 50 0 0 2 50");
        // Every value is zero, and no row of material 6 appears in the result.
        balance("cal_bal", 2L, 6L, 202402, "0 0 0 0 0 0 0 0");
        // Allocates 30 in 2024-03. One row takes in amount -30 with end -30, another out amount
        // -30 with end 30, so they cancel. The 202403 total's out amount is 400 - 30 = 370.
        adjustment(1L, 3, "30");
        StockGatherSumReportParam param = param(202402, 202403);
        // Maps cost account 5 to its start period, 2024-03.
        param.setCostAccountStartPeriodMap(Collections.singletonMap(5L, period(3)));

        // 202402 of material 3 carries 202401's end on; cost account 5 starts in 202403; all-zero rows are dropped;
        // the allocated adjustment is hedged by a negative receipt and a negative issue; linetype 3: the group plan's totals.
        assertEquals(Arrays.asList(
                "2 3 202402 0 10 1000 0 0 0 0 10 1000",
                "2 3 202403 0 0 0 0 -30 0 0 0 -30",
                "2 3 202403 0 0 0 0 0 0 -30 0 30",
                "2 3 202403 0 10 1000 0 0 4 400 6 600",
                "2 null 202402 3 10 1000 0 0 0 0 10 1000",
                "2 null 202403 3 10 1000 0 -30 4 370 6 600",
                "5 4 202403 0 2 50 0 0 0 0 2 50",
                "5 null 202403 3 2 50 0 0 0 0 2 50"),
                query(param));
    }

    @Test
    void readsTheBalanceTableThatTheNewBalanceFlagNamesThroughItsOwnTransform() {
        // The new table's rows of one material are folded (largest quantity, summed amounts); the old table's are not.
        balance("cal_bal", 2L, 3L, 202402, "0 0 4 40 0 0 4 40");
        // Same material and period as the row above: on the new table the two fold to quantity 4
        // and amount 40 + 60 = 100.
        balance("cal_bal", 2L, 3L, 202402, "0 0 4 60 0 0 4 60");
        // Old table rows, read only when the flag is false; they stay two rows and total 3 + 3 = 6
        // and 30 + 60 = 90.
        balance("cal_balance", 2L, 3L, 202402, "0 0 3 30 0 0 3 30");
        balance("cal_balance", 2L, 3L, 202402, "0 0 3 60 0 0 3 60");
        StockGatherSumReportParam param = param(202402);
        assertEquals(Arrays.asList("2 3 202402 0 0 0 4 100 0 0 4 100", "2 null 202402 3 0 0 4 100 0 0 4 100"), query(param));

        param.setNewBalanceFlag(false);
        assertEquals(Arrays.asList("2 3 202402 0 0 0 3 30 0 0 3 30", "2 3 202402 0 0 0 3 60 0 0 3 60",
                "2 null 202402 3 0 0 6 90 0 0 6 90"), query(param));
    }

    @Test
    void filtersTheEndQuantityBeforeTheTotalsOrOnThemWhenGroupedByPeriodAndShowsOnlyTotals() {
        balance("cal_bal", 2L, 3L, 202403, "10 1000 0 0 10 1000 0 0");
        balance("cal_bal", 2L, 4L, 202403, "0 0 2 50 0 0 2 50");
        StockGatherSumReportParam param = param(202403);
        // With "B", material 3 (end quantity 0) drops out and material 4 (end 2) stays.
        param.setQtyShowCondition("B");
        param.setOnlyShowSumRow(true);
        // Material 3 ends with nothing: left out before the totals are made, or only from the rows shown.
        assertEquals(Collections.singletonList("2 null 202403 3 0 0 2 50 0 0 2 50"), query(param));

        param.setGroupByPeriod(true);
        // Grouped by period, the total still includes material 3's begin 10 1000 and out 10 1000,
        // while in and end stay at material 4's 2 50.
        assertEquals(Collections.singletonList("2 null 202403 3 10 1000 2 50 10 1000 2 50"), query(param));
    }

    @Test
    void readsOnlyTheSelectedCostAccountsAndCalOrgsAndTheAdjustmentsOfTheReportPeriods() {
        balance("cal_bal", 2L, 3L, 202402, "0 0 4 40 0 0 4 40");
        // Cost account 7 is not in the parameter's set.
        balance("cal_bal", 7L, 3L, 202402, "0 0 1 10 0 0 1 10");
        // Cal org 8 is not in the set, and the next adjustment falls in 2024-01, outside the
        // report periods; neither changes the 4 40 row.
        adjustment(8L, 2, "5");
        adjustment(1L, 1, "7");
        // Cost account 7, cal org 8 and the adjustment of 202401 are not the report's.
        assertEquals(Arrays.asList("2 3 202402 0 0 0 4 40 0 0 4 40", "2 null 202402 3 0 0 4 40 0 0 4 40"),
                query(param(202402)));
    }

    /** The report's rows as "costaccount material periodnumber linetype amounts...", sorted. */
    private static List<String> query(StockGatherSumReportParam param) {
        ReportView view = ReportRuns.query("cal_stocksumlrpt",
                ReportRuns.queryParam(StockGatherSumReportParam.class.getName(), param));
        List<String> rows = ReportRuns.rows(view, ("costaccount,material,periodnumber,linetype," + AMOUNTS).split(","));
        Collections.sort(rows);
        return rows;
    }

    /** The parameter of the report periods, on the new balance table. */
    private static StockGatherSumReportParam param(Integer... periods) {
        StockGatherSumReportParam param = new StockGatherSumReportParam();
        // Reads the new balance table unless a test calls setNewBalanceFlag(false).
        param.setNewBalanceFlag(true);
        param.setPeriodNumberList(Arrays.asList(periods));
        // Cost accounts 2 and 5 only; balances of any other account are not read.
        param.setCostaccountIdSet(new HashSet<>(Arrays.asList(2L, 5L)));
        param.setCalorgIdSet(Collections.singleton(1L));
        return param;
    }

    private static DynamicObject period(int month) {
        // Saves a new period record on each call, even for a month saved before.
        return save("bd_period", "periodyear", 2024, "periodnumber", month);
    }

    /** An allocated adjustment of cost account 2, material 3 in the period 2024-month. */
    private static void adjustment(long calorg, int month, String amount) {
        // Saved before its entry exists, then saved again with the entry below.
        DynamicObject adjustment = save("cal_costadjustbill", "calorg", calorg, "costaccount", 2L, "period", period(month));
        adjustment.getDynamicObjectCollection("entryentity").addNew().set("material", 3L);
        adjustment.getDynamicObjectCollection("entryentity").get(0).set("adjustamt", dec(amount));
        SaveServiceHelper.save(new DynamicObject[]{adjustment});
    }

    private static void balance(String entity, long costaccount, long material, int period, String amounts) {
        // Year and month come from the period number: 202403 gives 2024 and 3.
        save(entity, decimals(AMOUNTS, amounts, "calorg", 1L, "costaccount", costaccount, "material", material,
                "year", period / 100, "month", period % 100, "periodnumber", period));
    }
}
