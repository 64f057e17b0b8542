/*
 * Opens saved cal_calculateoutrpt bills through a BillView with CalculateOutRptPlugin. Stored id
 * strings are shown as names: "_" between fields becomes "+", "&" between groups becomes ";", and
 * the parts "0", "#" and "null" become 空. The first test also checks field and button visibility
 * and that loading leaves the model unchanged. It also checks the entry hyperlink to the source
 * bill and the link to the detail report with its filters. The other tests cover a report without
 * entry rows and a null dimension part.
 */
package kd.fi.cal.formplugin.calculate.out;

import static kd.fi.cal.formplugin.Records.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.impl.EntityStore;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.util.DateUtils;

class CalculateOutRptPluginTest {
    private static final DBRoute CAL = DBRoute.of("cal");

    @BeforeEach
    void clean() {
        EntityStore.clear();
        // The parameter row is removed so only the first test turns MATRIX_WRITE_DTLRPT on.
        DB.update(CAL, "delete from t_cal_dbparam where fkey = ?", new Object[] { CalDbParamConstant.MATRIX_WRITE_DTLRPT });
    }

    @Test
    void showsDimensionNamesHidesFieldsAndOpensBillAndDetailReport() {
        DynamicObject org = save("bos_org", "number", "O1", "name", "Org A");
        DynamicObject wh = save("bd_warehouse", "number", "W1", "name", "WH1");
        DynamicObject proj = save("bd_project", "number", "P1", "name", "Proj 1");
        // The cost record references every value the report shows, including a track number that
        // the report itself leaves at 0.
        save("cal_costrecord", "owner", org, "storageorgunit", org, "warehouse", wh, "project", proj,
                "tracknumber", save("bd_tracknumber", "number", "T1"));
        // calbycostelement is true on the cost account's policy.
        DynamicObject acct = save("cal_bd_costaccount", "enable", "1",
                "calpolicy", save("cal_bd_calpolicy", "calbycostelement", true));
        DynamicObject period = save("bd_period", "number", "202401");
        DynamicObject material = save("bd_material", "number", "M1");
        // caltime is the current moment, and the report link passes the start of that day.
        Date calTime = new Date();
        // dividebasisvalue holds the org and warehouse ids for the first group, and 0 and # for
        // the second. caldimensionvalue holds the project id and 0 for tracknumber.
        DynamicObject rpt = save("cal_calculateoutrpt", "costaccount", acct, "calorg", org, "period", period,
                "material", material, "caltime", calTime, "accounttype", "D", "matrix", true,
                "dividebasis", save("cal_bd_dividebasis", "dividebasis", "storageorgunit,warehouse"),
                "caldimension", save("cal_bd_caldimension", "caldimension", "project,tracknumber"),
                "dividebasisvalue", org.getPkValue() + "_" + wh.getPkValue() + "&0_#",
                "caldimensionvalue", proj.getPkValue() + "_0");
        // The parent entry is saved first so that its id exists before the second entry refers to
        // it through parententryid.
        DynamicObject parent = rpt.getDynamicObjectCollection("entryentity").addNew();
        parent.set("billtypenum", "cal_costadjustbill");
        parent.set("bizbillid", 901L);
        SaveServiceHelper.save(new DynamicObject[] { rpt });
        rpt.getDynamicObjectCollection("entryentity").addNew().set("parententryid", parent.getPkValue());
        SaveServiceHelper.save(new DynamicObject[] { rpt });
        // MATRIX_WRITE_DTLRPT is set to "true" before the bill is opened.
        DB.executeBatch(CAL, "insert into t_cal_dbparam (fkey, fvalue) values (?, ?)",
                Collections.singletonList(new Object[] { CalDbParamConstant.MATRIX_WRITE_DTLRPT, "true" }));
        // The user is made current in the org and granted the given permission item on the form.
        RequestContext.setCurrent(7L, (Long) org.getPkValue(), "t");
        PermissionServiceHelper.grant(7L, (Long) org.getPkValue(), "cal_calculateoutrpt", "47150e89000000ac");

        BillShowParameter p = new BillShowParameter();
        p.setFormId("cal_calculateoutrpt");
        p.setPkId(rpt.getPkValue());
        BillView view = (BillView) new BillView(p, new CalculateOutRptPlugin()).open();
        // In "Org A+WH1;空+空", the org and warehouse ids have become names, and 0 and # have become
        // 空.
        assertEquals("Org A+WH1;空+空", view.getModel().getValue("dividebasisvalue"));
        assertEquals("Proj 1+空", view.getModel().getValue("caldimensionvalue"));
        // The project field is filled with the record whose id is in caldimensionvalue.
        assertEquals(proj.getPkValue(), ((DynamicObject) view.getModel().getValue("project")).getPkValue());
        assertTrue(view.isVisible("project") && view.isVisible("linkdtlbtn"));
        // tracknumber, whose stored part is 0, stays hidden although it is a dimension field, and
        // matrix is hidden although it is set to true.
        assertFalse(view.isVisible("tracknumber") || view.isVisible("assist") || view.isVisible("matrix"));
        // Filling the display values on load does not mark the model as changed.
        assertFalse(((AbstractFormDataModel) view.getModel()).getDataChanged());

        // Entry row 1 carries only parententryid. The link follows it to row 0 and opens bizbillid
        // 901 as cal_costadjust_subentity in view status.
        view.hyperLinkClick("entryentity", "billnumber", 1);
        BillShowParameter bill = (BillShowParameter) view.getShownForms().get(0);
        assertEquals("cal_costadjust_subentity", bill.getFormId());
        assertEquals(901L, bill.getPkId());
        assertEquals(OperationStatus.VIEW, bill.getStatus());

        // linkdtlbtn opens cal_caloutrpt_dtl_rpt filtered on the report's day start, period,
        // material and id, with subtotals shown and isLink set to "TRUE".
        view.itemClick("tbmain", "linkdtlbtn");
        ReportShowParameter report = (ReportShowParameter) view.getShownForms().get(1);
        assertEquals("cal_caloutrpt_dtl_rpt", report.getFormId());
        ReportQueryParam query = report.getQueryParam();
        Map<String, Object> filters = new HashMap<>();
        for (FilterItemInfo item : query.getFilter().getFilterItems()) {
            filters.put(item.getPropName(), item.getValue());
        }
        assertEquals(DateUtils.getDayStartTime(calTime), filters.get("starttimefilter"));
        assertEquals(period.getPkValue(), filters.get("endperiodfilter"));
        assertEquals(material.getPkValue(), filters.get("materialfilter"));
        assertEquals(rpt.getPkValue(), filters.get("rptidfilter"));
        assertEquals(Boolean.TRUE, filters.get("showsubsum"));
        assertEquals("TRUE", query.getCustomParam().get("isLink"));
    }

    @Test
    void opensAReportWithoutRowsBeforeAnyCostRecordIsStored() {
        DynamicObject org = save("bos_org", "number", "O1", "name", "Org A");
        // No cost record is stored here; the owner id still shows as the org name, and the report
        // has no entry rows.
        DynamicObject acct = save("cal_bd_costaccount", "calpolicy", save("cal_bd_calpolicy", "calbycostelement", false));
        DynamicObject rpt = save("cal_calculateoutrpt", "costaccount", acct, "matrix", false, "dividebasis", save("cal_bd_dividebasis", "dividebasis", "owner"),
                "caldimension", save("cal_bd_caldimension", "caldimension", "project"),
                "dividebasisvalue", String.valueOf(org.getPkValue()), "caldimensionvalue", "0");

        BillShowParameter p = new BillShowParameter();
        p.setFormId("cal_calculateoutrpt");
        p.setPkId(rpt.getPkValue());
        BillView view = (BillView) new BillView(p, new CalculateOutRptPlugin()).open();
        assertEquals("Org A", view.getModel().getValue("dividebasisvalue"));
        assertEquals(0, view.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void showsANullDimensionPartAsEmpty() {
        save("cal_costrecord", "tracknumber", save("bd_tracknumber", "number", "T1"));
        DynamicObject acct = save("cal_bd_costaccount", "calpolicy", save("cal_bd_calpolicy", "calbycostelement", false));
        // caldimensionvalue holds the text "null" for its single tracknumber part.
        DynamicObject rpt = save("cal_calculateoutrpt", "costaccount", acct, "matrix", false, "dividebasis", save("cal_bd_dividebasis", "dividebasis", "owner"),
                "caldimension", save("cal_bd_caldimension", "caldimension", "tracknumber"),
                "dividebasisvalue", "0", "caldimensionvalue", "null");

        BillShowParameter p = new BillShowParameter();
        p.setFormId("cal_calculateoutrpt");
        p.setPkId(rpt.getPkValue());
        BillView view = (BillView) new BillView(p, new CalculateOutRptPlugin()).open();
        // The "null" part is shown as 空.
        assertEquals("空", view.getModel().getValue("caldimensionvalue"));
    }
}
