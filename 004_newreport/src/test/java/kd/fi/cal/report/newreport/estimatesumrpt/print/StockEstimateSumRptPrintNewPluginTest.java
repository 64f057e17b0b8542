package kd.fi.cal.report.newreport.estimatesumrpt.print;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.fi.cal.report.newreport.EstimateRecords;
import kd.fi.cal.report.newreport.estimatesumrpt.common.EstimateSumRptParam;

class StockEstimateSumRptPrintNewPluginTest {

    @Test
    void printsTheFilterPeriodsAndTheRowsOfTheReportRun() {
        EstimateRecords.seed(true);
        EstimateSumRptParam param = EstimateRecords.sumParam();

        List<String> printed = EstimateRecords.print(new StockEstimateSumRptPrintNewPlugin(),
            EstimateRecords.query("cal_stockestimatesumrpt", param));

        // The main band keeps its loaded rows; the rows of 2024-02 and 2024-03 and their subtotals, then the total
        // print, quantities with the unit's precision, prices and amounts with the currency's.
        assertEquals(7, printed.size());
        assertEquals(Arrays.asList("2", "{startperiod=2024-02, endperiod=2024-03}"), printed.subList(0, 2));
        assertEquals("{seq=1, period=2024-02, calorg=Org, costaccount=CA, baseunit=pcs, currency=CNY, materialnumber=M1, materialname=Bolt, beforeperiodqty=17.0, periodinqty=6.0, periodwriteoffqty=10.0, periodinprice=¥11.0000, beforeperiodamount=¥170.00}",
            printed.get(2));
    }
}
