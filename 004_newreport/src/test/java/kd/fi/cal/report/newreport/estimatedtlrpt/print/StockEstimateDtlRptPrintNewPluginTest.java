package kd.fi.cal.report.newreport.estimatedtlrpt.print;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.fi.cal.report.newreport.EstimateRecords;

class StockEstimateDtlRptPrintNewPluginTest {

    @Test
    void printsTheFilterPeriodsAndTheReportRowsWithTheirPrecisions() {
        // The main band keeps its loaded rows; the inventory org prints the storage org's name.
        assertEquals(Arrays.asList("2", "{startperiod=2024-02, endperiod=2024-03}",
            "{seq=1, period=2024-02, calorg=Org, costaccount=CA, isvoucher=是, billno=S3, billtype=Sale out, warehouse=W1, baseunit=pcs, currency=CNY, invorg=Inv, materialname=Bolt, materialnumber=M1, periodinqty=6.0, beforeperiodqty=1,234.6, periodinprice=¥11.0000, beforeperiodamount=¥13,579.13}"),
            EstimateRecords.print(new StockEstimateDtlRptPrintNewPlugin(), true));
    }
}
