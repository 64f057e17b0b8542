/*
 * Opens the cal_feeshare_newrecord list with FeeShareRecordPlugin as if shown from a cost record,
 * with BACKWRITEOFFSHARE set to "true". It checks toolbar visibility and that only share records
 * with the cost record's bizbillentryid are listed. It also checks that the bill number link opens
 * the source bill read-only, and that the list reloads after backshareop and after
 * backfeesharenewop.
 */
package kd.fi.cal.formplugin.calculate.in;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.impl.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;

class FeeShareRecordPluginTest {
    private static final DBRoute CAL = DBRoute.of("cal");

    @BeforeEach
    void clean() {
        EntityStore.clear();
        // The parameter row is removed so each test sets BACKWRITEOFFSHARE itself.
        DB.update(CAL, "delete from t_cal_dbparam where fkey = ?", new Object[]{CalDbParamConstant.BACKWRITEOFFSHARE});
    }

    @Test
    void costRecordFilterToolbarBackShareRefreshAndSourceBillLink() {
        DB.executeBatch(CAL, "insert into t_cal_dbparam (fkey, fvalue) values (?, ?)",
                Collections.singletonList(new Object[] { CalDbParamConstant.BACKWRITEOFFSHARE, "true" }));
        // The cost record's entry id 11 matches the share record for bill 501, but not the one
        // with entry id 99 for bill 502.
        Object costRecordId = record("cal_costrecord", 11L, null, 0L).getPkValue();
        Object shared = record("cal_feeshare_newrecord", 11L, "im_purinbill", 501L).getPkValue();
        record("cal_feeshare_newrecord", 99L, "im_purinbill", 502L);
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("cal_feeshare_newrecord");
        p.setCustomParam("source", "costRecordShowShareRecord");
        p.setCustomParam("costrecordid", costRecordId);
        ListView view = (ListView) new ListView(p, new FeeShareRecordPlugin()).open();

        assertFalse(view.isVisible("baritemap2"));
        assertTrue(view.isVisible("baritemap4"));
        assertFalse(view.isVisible("baritemap3"));
        assertEquals(1, view.getCurrentListAllRowCollection().size());
        assertEquals(shared, view.getCurrentListAllRowCollection().get(0).getPrimaryKeyValue());

        // The link uses the row's billtype and billid, so it opens im_purinbill 501 in view
        // status.
        view.billListHyperLinkClick("billno", 0);
        BillShowParameter bill = (BillShowParameter) view.getShownForms().get(0);
        assertEquals("im_purinbill", bill.getFormId());
        assertEquals(501L, bill.getPkId());
        assertEquals(OperationStatus.VIEW, bill.getStatus());

        // A record added after opening shows only once the list reloads.
        record("cal_feeshare_newrecord", 11L, "im_purinbill", 503L);
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        // The result message is split at FEEBACKSHARE, so "2 shared FEEBACKSHARE1 failed" becomes
        // "2 shared " and "1 failed".
        result.setMessage("2 shared FEEBACKSHARE1 failed");
        view.setOperationResult("backshareop", result);
        view.invokeOperation("backshareop");
        assertEquals(Arrays.asList("2 shared ", "1 failed"), view.getMessages());
        assertEquals(2, view.getCurrentListAllRowCollection().size());
        record("cal_feeshare_newrecord", 11L, "im_purinbill", 504L);
        // backfeesharenewop reloads the list too, picking up the fourth record as the third match.
        view.invokeOperation("backfeesharenewop");
        assertEquals(3, view.getCurrentListAllRowCollection().size());
    }

    /**
     * Saves one record of the entity with a single entry that carries these values.
     */
    private static DynamicObject record(String entity, long bizBillEntryId, String billType, long billId) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        DynamicObject row = o.getDynamicObjectCollection("entry").addNew();
        row.set("bizbillentryid", bizBillEntryId);
        row.set("billtype", billType);
        row.set("billid", billId);
        SaveServiceHelper.save(new DynamicObject[] { o });
        return o;
    }
}
