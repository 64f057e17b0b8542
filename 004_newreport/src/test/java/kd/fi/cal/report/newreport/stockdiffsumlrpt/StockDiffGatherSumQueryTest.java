/*
 * Checks the stock difference summary report. The report reads balance rows that hold over a
 * period range and lays them out per material and period, with prices and per-period totals. seed
 * saves balance rows of materials 3 and 4 plus one of account type A, and a parameter for
 * 2024-01..2024-03. query runs the report through ReportRuns and sorts the rendered rows so the
 * checks do not depend on row order.
 */
package kd.fi.cal.report.newreport.stockdiffsumlrpt;

import static kd.fi.cal.report.newreport.ReportRuns.dec;
import static kd.fi.cal.report.newreport.ReportRuns.decimals;
import static kd.fi.cal.report.newreport.ReportRuns.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.impl.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cal.report.newreport.ReportRuns;

class StockDiffGatherSumQueryTest {

    /**
     * Sixteen columns: begin, in, out and end, each as quantity, amount, difference and standard
     * amount; balance maps its space-listed values onto them in this order.
     */
    private static final String AMOUNTS = "periodbeginqty,periodbeginamount,periodbegindifferamount,periodbeginstandardamount,"
            + "periodinqty,periodinamount,periodindifferamount,periodinstandardamount,periodoutqty,periodoutamount,"
            + "periodoutdifferamount,periodoutstandardamount,periodendqty,periodendamount,periodenddifferamount,periodendstandardamount";

    private StockDiffGatherSumReportParam param;

    /**
     * Balance rows of material 3 and 4 that hold from their period until the next row's period (999999: open), and
     * a row of an account type that the report leaves out. The report is queried for 2024-01..03.
     */
    @BeforeEach
    void seed() {
        EntityStore.clear();
        // Holds from 202312 until 202402, so 2024-01 repeats it without movement: begin 10 1030
        // and end 10 1030.
        balance(3L, 202312, 202402, "0 0 0 0 10 1030 30 1000 0 0 0 0 10 1030 30 1000");
        // Prices trace as begin 1000 / 10 = 100, in 260 / 2 = 130, out 420 / 4 = 105 and end 840 /
        // 8 = 105.
        balance(3L, 202402, 999999, "10 1030 30 1000 2 270 10 260 4 432 12 420 8 868 28 840");
        // Starts in 202402 with begin quantity 0, so its begin price is 0 and it has no 2024-01
        // row.
        balance(4L, 202402, 999999, "0 0 0 0 1 120 20 100 0 0 0 0 1 120 20 100");
        // Account type A with end 7 / 70; no expected result contains these values.
        save("cal_bal", "calorg", 1L, "costaccount", 2L, "material", 3L, "accounttype", "A", "year", 2024, "month", 1,
                "periodnumber", 202401, "endperiod", 999999, "periodendqty", dec("7"), "periodendstandardamount", dec("70"));
        param = new StockDiffGatherSumReportParam();
        param.setFilter_startPeriodNumber(202401);
        param.setFilter_endPeriodNumber(202403);
        param.setPeriodNumberList(Arrays.asList(202312, 202401, 202402, 202403));
        // Periods built in memory with only a number and never saved.
        param.setStartPeriod(period("2024-01"));
        param.setEndPeriod(period("2024-03"));
    }

    /**
     * Totals trace as 202402 in 2 + 1 = 3 and end 868 + 120 = 988; total rows show null for
     * material and prices.
     */
    @Test
    void fillsPeriodsWithoutMovementWithPricesAndTotalsPerCostAccountAndPeriod() {
        // 202401 repeats the 202312 row without movement, 202403 the 202402 rows; prices are standard amount / quantity;
        // linetype 1: the totals of the sum key columns.
        assertEquals(Arrays.asList(
                "3 202401 0 10 1030 0 0 10 1030 100 0 0 100",
                "3 202402 0 10 1030 2 4 8 868 100 130 105 105",
                "3 202403 0 8 868 0 0 8 868 105 0 0 105",
                "4 202402 0 0 0 1 0 1 120 0 100 0 100",
                "4 202403 0 1 120 0 0 1 120 100 0 0 100",
                "null 202401 1 10 1030 0 0 10 1030 null null null null",
                "null 202402 1 10 1030 3 4 9 988 null null null null",
                "null 202403 1 9 988 0 0 9 988 null null null null"),
                query("material,periodnumber,linetype,periodbeginqty,periodbeginamount,periodinqty,periodoutqty,periodendqty,"
                        + "periodendamount,periodbeginprice,periodinprice,periodoutprice,periodendprice"));
    }

    @Test
    void showsOnlyTheTotalsOrSumsTheDetailRowsOverThePeriodRangeAsTheParameterAsks() {
        // Only linetype 1 rows remain, one per period.
        param.setOnlyShowSumRow(true);
        assertEquals(Arrays.asList("null 202401 1 10", "null 202402 1 9", "null 202403 1 9"),
                query("material,periodnumber,linetype,periodendqty"));

        // Over the range: the begin of the first period, the sum of the movements, the end of the last period.
        param.setOnlyShowSumRow(false);
        // One row per material: material 3 begins with 2024-01's 10 1030 30 1000, has 202402's
        // movements as its only ones, and ends with 2024-03's 8 868 28 840. The period column
        // joins the start and end period numbers.
        param.setGroupByPeriod(true);
        assertEquals(Arrays.asList("3 2024-01-2024-03 10 1030 30 1000 2 270 10 260 4 432 12 420 8 868 28 840",
                "4 2024-01-2024-03 0 0 0 0 1 120 20 100 0 0 0 0 1 120 20 100"), query("material,periodnumber," + AMOUNTS));
    }

    /** The report's rows with the comma-listed columns, sorted. */
    private List<String> query(String cols) {
        ReportView view = ReportRuns.query("cal_stockdiffsumlrpt",
                ReportRuns.queryParam(StockDiffGatherSumReportParam.class.getName(), param));
        List<String> rows = ReportRuns.rows(view, cols.split(","));
        // Sorting puts the total rows, which start with "null", after the rows that start with a
        // material number.
        Collections.sort(rows);
        return rows;
    }

    private static void balance(long material, int periodnumber, int endperiod, String amounts) {
        // Year and month come from the period number: 202312 gives 2023 and 12.
        save("cal_bal", decimals(AMOUNTS, amounts, "calorg", 1L, "costaccount", 2L, "material", material, "accounttype", "D",
                "year", periodnumber / 100, "month", periodnumber % 100, "periodnumber", periodnumber, "endperiod", endperiod));
    }

    private static DynamicObject period(String number) {
        DynamicObject period = BusinessDataServiceHelper.newDynamicObject("bd_period");
        period.set("number", number);
        return period;
    }
}
