/*
 * Tests CalGroupDiffBillSettingPlugin on a cal_groupdiffbill_setting bill view. The groupdims
 * combo should list the dimensions found on standard-cost difference bills. Picking cstype should
 * add custsupplier both to the value and to the entry rows. On save, an org already configured in
 * another setting for the same business object and type must block the save with a tip, and
 * removing that row lets the save succeed.
 */
package kd.fi.cal.formplugin.setting;

import static kd.fi.cal.formplugin.Records.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.impl.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class CalGroupDiffBillSettingPluginTest {

    @BeforeEach
    void clean() {
        EntityStore.clear();
    }

    @Test
    void offersDiffBillDimensionsAndRefusesADuplicateOrg() {
        // The difference bill carries a remark and, in its entry, a material, a warehouse, a
        // supplier type, a supplier and an amount.
        DynamicObject diffBill = save("cal_stdcostdiffbill", "billno", "D1", "remark", "r",
                "costaccount", save("cal_bd_costaccount", "number", "A1"));
        DynamicObject diffRow = diffBill.getDynamicObjectCollection("entryentity").addNew();
        diffRow.set("material", save("bd_material", "number", "M1"));
        diffRow.set("warehouse", save("bd_warehouse", "number", "W1"));
        // cstype holds an entity number, and custsupplier holds a record of that entity.
        diffRow.set("cstype", "bd_supplier");
        diffRow.set("custsupplier", save("bd_supplier", "number", "V1"));
        diffRow.set("diffamt", BigDecimal.ONE);
        SaveServiceHelper.save(new DynamicObject[] { diffBill });
        save("bos_entityobject", "id", "im_purinbill", "number", "im_purinbill", "name", "入库单");
        DynamicObject o1 = save("bos_org", "number", "O1");
        DynamicObject o2 = save("bos_org", "number", "O2");
        // An existing setting for im_purinbill with type A that already holds O1, which the new
        // setting will repeat.
        DynamicObject other = save("cal_groupdiffbill_setting", "bizentityobject", "im_purinbill", "biztype", "A");
        other.getDynamicObjectCollection("orgentry").addNew().set("org", o1);
        SaveServiceHelper.save(new DynamicObject[] { other });

        BillShowParameter p = new BillShowParameter();
        p.setFormId("cal_groupdiffbill_setting");
        BillView view = (BillView) new BillView(p, new CalGroupDiffBillSettingPlugin()).open();
        // Only remark, warehouse, cstype and custsupplier are offered; material and diffamt are
        // filled but absent from the list.
        assertEquals("remark,warehouse,cstype,custsupplier", ((ComboEdit) view.getControl("groupdims")).getComboItems().stream()
                .map(ComboItem::getValue).collect(Collectors.joining(",")));
        // groupdims holds a comma-wrapped list; posting cstype alone is expected to add its pair
        // custsupplier.
        view.postBack("groupdims", ",cstype,");
        assertEquals(",cstype,custsupplier,", view.getModel().getValue("groupdims"));
        List<String> fields = new ArrayList<>();
        view.getModel().getEntryEntity("entry").forEach(r -> fields.add(r.getString("groupfield")));
        // The entry gets one groupfield row per selected dimension, in the same order as the
        // value.
        assertEquals("[cstype, custsupplier]", fields.toString());

        view.postBack("bizentityobject", "im_purinbill");
        view.postBack("biztype", "A");
        // Two org rows: O2 is new, and O1 repeats the other setting.
        view.getModel().batchCreateNewEntryRow("orgentry", 2);
        view.postBack("org", o2.getPkValue(), 0);
        view.postBack("org", o1.getPkValue(), 1);
        assertFalse(view.invokeOperation("save").isSuccess());
        // The tip names the business object by its name and the repeated org by its number.
        assertEquals("已存在业务对象“入库单”下组织“O1”的配置，不允许重复配置。", view.getTipNotifications().get(0));
        // Removing the O1 row leaves only O2, so the save succeeds and two settings exist.
        view.getModel().getEntryEntity("orgentry").remove(1);
        assertTrue(view.invokeOperation("save").isSuccess());
        assertEquals(2, QueryServiceHelper.query("cal_groupdiffbill_setting", "id", null).size());
    }

    /**
     * Posting both paired dimensions together must keep custsupplier once, not add it a second
     * time.
     */
    @Test
    void pickingBothPairedDimensionsAtOnceKeepsEachOnce() {
        // The difference bill sets only cstype and custsupplier on its entry, so these are the
        // dimensions this test picks from.
        DynamicObject diffBill = BusinessDataServiceHelper.newDynamicObject("cal_stdcostdiffbill");
        DynamicObject diffRow = diffBill.getDynamicObjectCollection("entryentity").addNew();
        diffRow.set("cstype", "bd_supplier");
        diffRow.set("custsupplier", save("bd_supplier", "number", "V1"));
        SaveServiceHelper.save(new DynamicObject[] { diffBill });
        BillShowParameter p = new BillShowParameter();
        p.setFormId("cal_groupdiffbill_setting");
        BillView view = (BillView) new BillView(p, new CalGroupDiffBillSettingPlugin()).open();
        view.postBack("groupdims", ",cstype,custsupplier,");
        assertEquals(",cstype,custsupplier,", view.getModel().getValue("groupdims"));
    }
}
