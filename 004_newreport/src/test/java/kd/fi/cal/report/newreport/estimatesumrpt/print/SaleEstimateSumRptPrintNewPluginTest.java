package kd.fi.cal.report.newreport.estimatesumrpt.print;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.fi.cal.report.newreport.EstimateRecords;

class SaleEstimateSumRptPrintNewPluginTest {

    @Test
    void printsTheFilterPeriodsAndTheReportRowsWithTheirPrecisions() {
        // The main band keeps one empty row; the model is the material's, the zero write-off quantity is left out.
        assertEquals(Arrays.asList("1", "{startperiod=2024-02, endperiod=2024-03}",
            "{seq=1, calorg=Org, costaccount=CA, baseunit=pcs, currency=CNY, period=2024-02, materialnumber=M1, materialname=Bolt, model=M8, beforeperiodqty=1,234.6, periodinqty=6.0, periodinprice=¥11.0000, beforeperiodamount=¥13,579.13}"),
            EstimateRecords.print(new SaleEstimateSumRptPrintNewPlugin(), false));
    }
}
