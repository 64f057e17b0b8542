package kd.fi.cal.report.newreport.estimatesumrpt.print;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cal.report.newreport.EstimateRecords;
import kd.fi.cal.report.newreport.ReportRuns;
import kd.fi.cal.report.newreport.estimatesumrpt.common.EstimateSumRptParam;

class SaleEstimateSumRptPrintNewPluginTest {

    @Test
    void printsTheFilterPeriodsAndTheRowsOfTheReportRun() {
        EstimateRecords.seed(false);
        EstimateSumRptParam param = EstimateRecords.sumParam();

        List<String> printed = EstimateRecords.print(new SaleEstimateSumRptPrintNewPlugin(),
            EstimateRecords.query("cal_saleestimatesumrpt", param));

        // The main band keeps one empty row; the rows of 2024-02 and 2024-03 and their subtotals, then the total
        // print, quantities with the unit's precision, prices and amounts with the currency's.
        assertEquals(7, printed.size());
        assertEquals(Arrays.asList("1", "{startperiod=2024-02, endperiod=2024-03}"), printed.subList(0, 2));
        assertEquals("{seq=1, calorg=Org, costaccount=CA, baseunit=pcs, currency=CNY, period=2024-02, materialnumber=M1, materialname=Bolt, model=M8, beforeperiodqty=17.0, periodinqty=6.0, periodwriteoffqty=10.0, periodinprice=¥11.0000, beforeperiodamount=¥170.00}",
            printed.get(2));
    }

    @Test
    void printsAnEmptyModelForAMaterialWithoutModelText() {
        EstimateRecords.seed(false);
        DynamicObject m2 = ReportRuns.save("bd_material", "number", "M2", "name", "Nut");
        EstimateRecords.costRecord(m2, "S6", false, 1, -1, 1, 10);

        List<String> printed = EstimateRecords.print(new SaleEstimateSumRptPrintNewPlugin(),
            EstimateRecords.query("cal_saleestimatesumrpt", EstimateRecords.sumParam()));

        // M2 has no model text: its rows print an empty model, and the whole print goes on.
        assertEquals(9, printed.size());
        assertEquals("{seq=2, calorg=Org, costaccount=CA, baseunit=pcs, currency=CNY, period=2024-02, materialnumber=M2, materialname=Nut, model=, periodinqty=1.0, periodinprice=¥10.0000}",
            printed.get(3));
    }
}
