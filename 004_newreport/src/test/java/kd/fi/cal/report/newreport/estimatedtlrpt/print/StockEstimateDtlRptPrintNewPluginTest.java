package kd.fi.cal.report.newreport.estimatedtlrpt.print;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.fi.cal.report.newreport.EstimateRecords;
import kd.fi.cal.report.newreport.estimatedtlrpt.EstimateDtlRptParam;

class StockEstimateDtlRptPrintNewPluginTest {

    @Test
    void printsTheFilterPeriodsAndTheRowsOfTheReportRun() {
        EstimateRecords.seed(true);
        EstimateDtlRptParam param = EstimateRecords.dtlParam(new EstimateDtlRptParam());

        List<String> printed = EstimateRecords.print(new StockEstimateDtlRptPrintNewPlugin(),
            EstimateRecords.query("cal_stockestimatedtlrpt", param));

        // The main band keeps its loaded rows; each report row prints, quantities with the unit's precision, prices
        // and amounts with the currency's: the opening, bills and period total of 2024-02 and of 2024-03, then the
        // grand total.
        assertEquals(12, printed.size());
        assertEquals(Arrays.asList("2", "{startperiod=2024-02, endperiod=2024-03}"), printed.subList(0, 2));
        assertEquals("{seq=3, period=2024-02, calorg=Org, costaccount=CA, billno=S3, billtype=Purchase in, warehouse=W1, model=M8, baseunit=pcs, currency=CNY, invorg=Inv, materialname=Bolt, materialnumber=M1, periodinqty=6.0, beforeperiodqty=13.0, periodinprice=¥11.0000, beforeperiodamount=¥136.00}",
            printed.get(4));
    }
}
