/*
 * Checks the inventory account report, which sets each material's cost record quantities beside
 * the quantities of its audited inventory bills, for both in and out, together with the
 * difference. setUp rebuilds the store before each test with two materials, two units of precision
 * 0 and 4, cost records that point at purchase-in or sale-out bills, and bills in statuses C and
 * A. Each test queries through ReportRuns with an InvAccountRptParam under its class name and
 * reads the fixed COLUMNS.
 */
package kd.fi.cal.report.newreport.invaccountrpt.handle;

import static kd.fi.cal.report.newreport.ReportRuns.rows;
import static kd.fi.cal.report.newreport.ReportRuns.dec;
import static kd.fi.cal.report.newreport.ReportRuns.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.impl.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.report.newreport.ReportRuns;
import kd.fi.cal.report.newreport.invaccountrpt.InvAccountRptParam;

class InvAccountRptHandleTest {
    /**
     * The columns are material number, line type, then in quantities (cost, bill, difference) and
     * out quantities (cost, bill, difference). rows() joins them in this order.
     */
    private static final String[] COLUMNS = {"materialnum", "linetype", "calinqty", "invinqty", "indiffqty",
        "caloutqty", "invoutqty", "outdiffqty"};


    /**
     * Kept so that a test can check that the total row takes this unit, the more precise one.
     */
    private DynamicObject kg;

    @BeforeEach
    void setUp() {
        // Clearing the store first keeps records from earlier tests out of the sums.
        EntityStore.clear();
        DynamicObject bolt = save("bd_material", "number", "M1");
        DynamicObject nut = save("bd_material", "number", "M2");
        DynamicObject pcs = save("bd_measureunits", "precision", 0);
        kg = save("bd_measureunits", "precision", 4);
        // bizentityobject decides the side. Purchase-in records count as cost in (M1: 5 + 3 = 8)
        // and sale-out records count as cost out (M2: 2.5 + 1.25 = 3.75).
        bill("cal_costrecord", "entry", bolt, pcs, "5", "bizentityobject", "im_purinbill");
        bill("cal_costrecord", "entry", bolt, pcs, "3", "bizentityobject", "im_purinbill");
        bill("cal_costrecord", "entry", nut, kg, "2.5", "bizentityobject", "im_saloutbill");
        bill("cal_costrecord", "entry", nut, kg, "1.25", "bizentityobject", "im_saloutbill");
        bill("im_purinbill", "billentry", bolt, pcs, "6", "billstatus", "C");
        bill("im_purinbill", "billentry", bolt, pcs, "3", "billstatus", "C");
        // This status A bill is not counted. M1's bill in quantity stays 6 + 3 = 9, giving a
        // difference of 8 − 9 = −1.
        bill("im_purinbill", "billentry", bolt, pcs, "100", "billstatus", "A");
        bill("im_saloutbill", "billentry", nut, kg, "2.5", "billstatus", "C");
        bill("im_saloutbill", "billentry", nut, kg, "1", "billstatus", "C");
    }

    @Test
    void comparesEachMaterialsCostRecordsWithItsAuditedBillsAndTotalsThemInTheUnitOfTheMostPreciseRow() {
        ReportView view = query(false);

        // Line type, cost accounting and inventory quantities in and their difference, then out: one row a material
        // (the bill in status A is not counted), then the total.
        assertEquals(Arrays.asList("M1 1 8 9 -1 0 0 0", "M2 1 0 0 0 3.75 3.5 0.25", "合计 1 8 9 -1 3.75 3.5 0.25"),
                rows(view, COLUMNS));
        // Row index 2 is the total. Its base unit is kg (precision 4) and not pcs (precision 0),
        // since M2's quantities need the decimals.
        assertEquals(kg.getLong("id"), view.getReportList().getReportModel().getRowData(2, 1).get(0).getLong("baseunit"));
    }

    @Test
    void showsTheCostRecordsAndBillsUnderTheirMaterialsRowsAndTotalsOnlyTheMaterialsRows() {
        // Detail rows (line type 2) list the cost records first, then the bills, each against zero
        // on the other side. The total 8 shows that only the line type 1 rows are summed, not the
        // detail rows as well.
        assertEquals(Arrays.asList("M1 2 5 0 5 0 0 0", "M1 2 3 0 3 0 0 0", "M2 2 0 0 0 2.5 0 2.5",
                "M2 2 0 0 0 1.25 0 1.25", "M1 2 0 6 -6 0 0 0", "M1 2 0 3 -3 0 0 0", "M2 2 0 0 0 0 2.5 -2.5",
                "M2 2 0 0 0 0 1 -1", "M1 1 8 9 -1 0 0 0", "M2 1 0 0 0 3.75 3.5 0.25", "合计 1 8 9 -1 3.75 3.5 0.25"),
                rows(query(true), COLUMNS));
    }

    private static ReportView query(boolean showDetail) {
        InvAccountRptParam param = new InvAccountRptParam();
        param.setShowdetail(showDetail);
        // The parameter goes under its class name, the key the report's filter fills.
        return ReportRuns.query("cal_invaccountrpt", ReportRuns.queryParam(InvAccountRptParam.class.getName(), param));
    }

    /** A bill of one entry: the material, its unit and base quantity; the bill's values (name, value, ...). */
    private static void bill(String entity, String entryName, DynamicObject material, DynamicObject unit, String qty,
            Object... keyValues) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            bill.set((String) keyValues[i], keyValues[i + 1]);
        }
        // The entry collection name is a parameter because cost records use "entry" and bills use
        // "billentry".
        DynamicObject entry = bill.getDynamicObjectCollection(entryName).addNew();
        entry.set("material", material);
        entry.set("baseunit", unit);
        entry.set("baseqty", dec(qty));
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }
}
