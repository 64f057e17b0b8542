package kd.fi.cal.report.newreport.estimatedtlrpt.print;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.fi.cal.report.newreport.EstimateRecords;
import kd.fi.cal.report.newreport.estimatedtlrpt.EstimateDtlRptParam;

class SaleEstimateDtlRptPrintNewPluginTest {

    @Test
    void printsTheFilterPeriodsAndTheRowsOfTheReportRun() {
        EstimateRecords.seed(false);
        EstimateDtlRptParam param = EstimateRecords.dtlParam(new EstimateDtlRptParam());

        List<String> printed = EstimateRecords.print(new SaleEstimateDtlRptPrintNewPlugin(),
            EstimateRecords.query("cal_saleestimatedtlrpt", param));

        // The main band keeps one empty row; each report row prints, quantities with the unit's precision, prices
        // and amounts with the currency's: the opening, bills and period total of 2024-02 and of 2024-03, then the
        // grand total.
        assertEquals(12, printed.size());
        assertEquals(Arrays.asList("1", "{startperiod=2024-02, endperiod=2024-03}"), printed.subList(0, 2));
        assertEquals("{seq=3, period=2024-02, calorg=Org, costaccount=CA, billno=S3, billtype=Sale out, baseunit=pcs, currency=CNY, materialnumber=M1, materialname=Bolt, model=M8, beforeperiodqty=13.0, periodinqty=6.0, periodinprice=¥11.0000, beforeperiodamount=¥136.00}",
            printed.get(4));
    }
}
