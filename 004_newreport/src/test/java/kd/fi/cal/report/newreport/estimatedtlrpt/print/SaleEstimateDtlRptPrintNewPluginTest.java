package kd.fi.cal.report.newreport.estimatedtlrpt.print;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.fi.cal.report.newreport.EstimateRecords;

class SaleEstimateDtlRptPrintNewPluginTest {

    @Test
    void printsTheFilterPeriodsAndTheReportRowsWithTheirPrecisions() {
        // The main band keeps one empty row; quantities take the unit's precision, prices and amounts the currency's.
        assertEquals(Arrays.asList("1", "{startperiod=2024-02, endperiod=2024-03}",
            "{seq=1, period=2024-02, calorg=Org, costaccount=CA, isvoucher=是, billno=S3, billtype=Sale out, baseunit=pcs, currency=CNY, materialnumber=M1, materialname=Bolt, model=M8-2, beforeperiodqty=1,234.6, periodinqty=6.0, periodinprice=¥11.0000, beforeperiodamount=¥13,579.13}"),
            EstimateRecords.print(new SaleEstimateDtlRptPrintNewPlugin(), true));
    }
}
