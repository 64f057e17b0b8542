package kd.fi.cal.report.newreport.estimatesumrpt.handle;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.report.ReportView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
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

    @Test
    void keepsTheBalanceOfEachWarehouseWhenSummingByTheWarehouseAndFurtherDimensions() {
        EstimateRecords.seed(false);
        // S7 out of a second warehouse W2 in 2024-01, never written off.
        DynamicObject s7 = EstimateRecords.costRecord(EstimateRecords.material, "S7", false, 0, -1, 4, 100);
        DynamicObject entry = s7.getDynamicObjectCollection("entry").get(0);
        long w1 = entry.getLong("warehouse");
        long w2 = ReportRuns.save("bd_warehouse", "name", "W2").getLong("id");
        entry.set("warehouse", w2);
        SaveServiceHelper.save(new DynamicObject[]{s7});
        EstimateSumRptParam param = EstimateRecords.sumParam();
        // The other dimensions are set on no record: they read as empty (0) and keep the rows.
        param.setSumkeycols("owner,customer,warehousegroup,warehouse,location");

        ReportView view = EstimateRecords.query("cal_saleestimatesumrpt", param);

        // W1 rolls 17/170 to 13/136 and 8/86 as without W2; W2 keeps its own 4/100. The subtotals and the total
        // take both.
        assertEquals(Arrays.asList("M1 " + w1 + " 2024-02 17 13 170 136 0 0", "M1 " + w2 + " 2024-02 4 4 100 100 0 0",
            "本期小计 0 2024-02 21 17 270 236 0 1", "M1 " + w1 + " 2024-03 13 8 136 86 0 0",
            "M1 " + w2 + " 2024-03 4 4 100 100 0 0", "本期小计 0 2024-03 17 12 236 186 0 1",
            "总计 0 null 21 12 270 186 1 0"),
            ReportRuns.rows(view, "materialnum", "warehouse", "period", "beforeperiodqty", "periodendqty",
                "beforeperiodamount", "periodendamount", "sumrow", "periodrow"));
    }

    @Test
    void sumsTheRecordsWithoutALotUnderAnEmptyLotInBothReports() {
        for (boolean purchase : new boolean[]{false, true}) {
            EstimateRecords.seed(purchase);
            String reportId = purchase ? "cal_stockestimatesumrpt" : "cal_saleestimatesumrpt";
            EstimateSumRptParam param = EstimateRecords.sumParam();
            param.setSumkeycols("lot");
            String[] cols = {"materialnum", "lot", "period", "beforeperiodqty", "periodendqty", "beforeperiodamount",
                "periodendamount", "sumrow", "periodrow"};

            // No record has a lot: the rows are those of no sum key.
            assertEquals(Arrays.asList("M1  2024-02 17 13 170 136 0 0", "本期小计  2024-02 17 13 170 136 0 1",
                "M1  2024-03 13 8 136 86 0 0", "本期小计  2024-03 13 8 136 86 0 1", "总计  null 17 8 170 86 1 0"),
                ReportRuns.rows(EstimateRecords.query(reportId, param), cols));

            // S7 of lot L2 in 2024-01, never written off, rolls its own balance beside the records without a lot.
            DynamicObject s7 = EstimateRecords.costRecord(EstimateRecords.material, "S7", false, 0, -1, 4, 100);
            s7.getDynamicObjectCollection("entry").get(0).set("lot", "L2");
            SaveServiceHelper.save(new DynamicObject[]{s7});

            assertEquals(Arrays.asList("M1  2024-02 17 13 170 136 0 0", "M1 L2 2024-02 4 4 100 100 0 0",
                "本期小计  2024-02 21 17 270 236 0 1", "M1  2024-03 13 8 136 86 0 0", "M1 L2 2024-03 4 4 100 100 0 0",
                "本期小计  2024-03 17 12 236 186 0 1", "总计  null 21 12 270 186 1 0"),
                ReportRuns.rows(EstimateRecords.query(reportId, param), cols));
        }
    }
}
