package kd.fi.cal.report.newreport.estimatesumrpt.handle;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.report.ReportView;
import kd.fi.cal.report.newreport.EstimateRecords;
import kd.fi.cal.report.newreport.ReportRuns;
import kd.fi.cal.report.newreport.estimatesumrpt.common.EstimateSumRptParam;

class SaleEstimateSumRptHandleTest {

    @Test
    void runsTheCostRecordsIntoOneRowPerPeriodWithRolledBalancesPeriodSumsAndATotal() {
        EstimateRecords.seed(false);
        EstimateSumRptParam param = EstimateRecords.sumParam();

        ReportView view = EstimateRecords.query("cal_saleestimatesumrpt", param);

        // 2024-02 opens with 12 (16 out before, 4 written off then) plus the initial 5 and rolls on into 2024-03; each
        // period gets its subtotal, and the total takes the first opening and the last closing balance.
        assertEquals(Arrays.asList("M1 2024-02 17 6 10 13 170 136 11 10.4615384615 0 0",
            "本期小计 2024-02 17 6 10 13 170 136 11 10.4615384615 0 1", "M1 2024-03 13 3 8 8 136 86 12 10.75 0 0",
            "本期小计 2024-03 13 3 8 8 136 86 12 10.75 0 1", "总计 null 17 9 18 8 170 86 11.3333333333 10.75 1 0"),
            ReportRuns.rows(view, "materialnum", "period", "beforeperiodqty", "periodinqty", "periodwriteoffqty",
                "periodendqty", "beforeperiodamount", "periodendamount", "periodinprice", "periodendprice", "sumrow",
                "periodrow"));
    }
}
