/*
 * Exercises SaleFeeShareRecordPlugin on a cal_sale_feeshare_record list: it saves 22 fee-share
 * records, each with one entry pointing at an im_saloutbill. It then moves to page 2, clicks a
 * billnum hyperlink and checks which source bill opens. Finally it saves one more record and runs
 * backfeesharenewop to check that the list reloads.
 */
package kd.fi.cal.formplugin.calculate.out;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.impl.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class SaleFeeShareRecordPluginTest {

    @BeforeEach
    void clean() {
        // Clearing the store before each test keeps records saved by earlier tests out of the row
        // counts asserted below.
        EntityStore.clear();
    }

    @Test
    void sourceBillLinkOnSecondPageAndRefreshAfterBackShare() {
        for (long i = 0; i < 22; i++) {
            // Bill ids run from 700 to 721, so the record clicked at index 21 is expected to carry
            // bill id 721.
            record(700L + i);
        }
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("cal_sale_feeshare_record");
        ListView view = (ListView) new ListView(p, new SaleFeeShareRecordPlugin()).open();
        view.<BillList>getControl("billlistap").getEntryState().setCurrentPageIndex(2);

        // The click should open the source bill named by the row entry's billtype and billid, in
        // view-only status.
        view.billListHyperLinkClick("billnum", 21);
        BillShowParameter bill = (BillShowParameter) view.getShownForms().get(0);
        assertEquals("im_saloutbill", bill.getFormId());
        assertEquals(721L, bill.getPkId());
        assertEquals(OperationStatus.VIEW, bill.getStatus());

        // This record is saved after the view opened, so only the refresh done by
        // backfeesharenewop can bring it into the row collection.
        record(800L);
        view.invokeOperation("backfeesharenewop");
        assertEquals(3, view.getCurrentListAllRowCollection().size());
    }

    private static void record(long billId) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject("cal_sale_feeshare_record");
        DynamicObject row = o.getDynamicObjectCollection("entry").addNew();
        row.set("billtype", "im_saloutbill");
        row.set("billid", billId);
        SaveServiceHelper.save(new DynamicObject[] { o });
    }
}
