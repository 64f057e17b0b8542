package kd.fi.cal.report.newreport.invaccountrpt.handle;

import static kd.fi.cal.report.newreport.ReportRuns.rows;
import static kd.fi.cal.report.newreport.ReportRuns.dec;
import static kd.fi.cal.report.newreport.ReportRuns.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.impl.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.report.newreport.ReportRuns;
import kd.fi.cal.report.newreport.invaccountrpt.InvAccountRptParam;

class InvAccountRptHandleTest {

    @Test
    void comparesTheBillsWithTheirCostRecordsAndTotalsThemInTheUnitOfTheMostPreciseRow() {
        EntityStore.clear();
        DynamicObject bolt = save("bd_material", "number", "M1");
        DynamicObject nut = save("bd_material", "number", "M2");
        DynamicObject pcs = save("bd_measureunits", "precision", 0);
        DynamicObject kg = save("bd_measureunits", "precision", 4);
        bill("cal_costrecord", "entry", bolt, pcs, "5", "bizentityobject", "im_purinbill");
        bill("cal_costrecord", "entry", nut, kg, "2.5", "bizentityobject", "im_saloutbill");
        bill("im_purinbill", "billentry", bolt, pcs, "6");
        bill("im_saloutbill", "billentry", nut, kg, "2.5");
        ReportView view = ReportRuns.query("cal_invaccountrpt",
                ReportRuns.queryParam(InvAccountRptParam.class.getName(), new InvAccountRptParam()));

        // Cost accounting and inventory quantities in and their difference, then out: one row a cost record or bill,
        // then the total.
        assertEquals(Arrays.asList("M1 0 5 0 5 0 0 0", "M2 0 0 0 0 2.5 0 2.5", "M1 0 0 6 -6 0 0 0",
                "M2 0 0 0 0 0 2.5 -2.5", "合计 1 5 6 -1 2.5 2.5 0"),
                rows(view, "materialnum", "sumrow", "calinqty", "invinqty", "indiffqty", "caloutqty", "invoutqty",
                        "outdiffqty"));
        assertEquals(kg.getLong("id"), view.getReportList().getReportModel().getRowData(4, 1).get(0).getLong("baseunit"));
    }

    /** A bill of one entry: the material, its unit and base quantity; the bill's values (name, value, ...). */
    private static void bill(String entity, String entryName, DynamicObject material, DynamicObject unit, String qty,
            Object... keyValues) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            bill.set((String) keyValues[i], keyValues[i + 1]);
        }
        DynamicObject entry = bill.getDynamicObjectCollection(entryName).addNew();
        entry.set("material", material);
        entry.set("baseunit", unit);
        entry.set("baseqty", dec(qty));
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }
}
