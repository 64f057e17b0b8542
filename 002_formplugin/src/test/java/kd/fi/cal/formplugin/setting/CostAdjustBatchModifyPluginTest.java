/*
 * Drives the batch-modify form for cost adjustment bills from start to finish against the
 * in-memory store. It saves two bills under one cost account whose calculation range divides by
 * storage org and warehouse, then opens the form with both bill ids in the custom parameters. It
 * then posts field choices and clicks OK, and checks which modify fields are offered and
 * defaulted, and that warehouse cannot be chosen without storage org. It also covers the mode that
 * fills only empty fields, and the confirm-then-partial-failure path when warehouse is cleared.
 * Results are read back by reloading each bill's first entry row.
 */
package kd.fi.cal.formplugin.setting;

import static kd.fi.cal.formplugin.Records.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.impl.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class CostAdjustBatchModifyPluginTest {

    @BeforeEach
    void clean() {
        // Each test saves its own records, so clearing the store keeps bills and ids from one test
        // out of the next.
        EntityStore.clear();
    }

    @Test
    void checksChosenFieldsAndWritesThemIntoTheEntries() {
        DynamicObject calOrg = save("bos_org", "number", "C1");
        DynamicObject s1 = save("bos_org", "number", "S1");
        DynamicObject s2 = save("bos_org", "number", "S2");
        DynamicObject w1 = save("bd_warehouse", "number", "W1");
        DynamicObject w2 = save("bd_warehouse", "number", "W2");
        DynamicObject acct = save("cal_bd_costaccount", "number", "A1");
        // The divide basis lists storageorgunit and warehouse. That is why clearing warehouse
        // later fails for B2 while it succeeds for B1.
        save("cal_bd_calrange", "costaccount", acct,
                "dividebasis", save("cal_bd_dividebasis", "dividebasis", "storageorgunit,warehouse"));
        DynamicObject b1 = bill("B1", false, calOrg, acct, s1, w1);
        // B2 has no storage org or warehouse, so its account type stays null, which gives the "S2
        // W2 null" part of the later expected string.
        DynamicObject b2 = bill("B2", true, calOrg, acct, null, null);
        FormShowParameter p = new FormShowParameter();
        p.setFormId("cal_batchmodify");
        p.setCustomParam("ids", new JSONArray(Arrays.asList(b1.getPkValue(), b2.getPkValue())));
        p.setCustomParam("billstatus", "A");
        FormView view = new FormView(p, new CostAdjustBatchModifyPlugin()).open();
        assertEquals("storageorgunit,warehouse,location,owner,productline", ((ComboEdit) view.getControl("modifyfields"))
                .getComboItems().stream().map(ComboItem::getValue).collect(Collectors.joining(",")));
        // The multi-select value is a comma-joined string with a leading comma. Location is
        // offered but not preselected.
        assertEquals(",storageorgunit,warehouse,owner,productline", view.getModel().getValue("modifyfields"));
        // Owner is expected to default to the calculation org of the selected bills.
        assertEquals(calOrg.getPkValue(), ((DynamicObject) view.getModel().getValue("owner")).getPkValue());

        // Choosing warehouse alone hides owner, and OK must then be refused with the storage-org
        // rule.
        view.postBack("modifyfields", ",warehouse,");
        assertFalse(view.isVisible("owner"));
        view.click("btnok");
        assertEquals("修改字段勾选仓库时必须勾选库存组织。", view.getErrorNotifications().get(0));

        view.postBack("modifyfields", ",storageorgunit,warehouse,");
        view.postBack("storageorgunit", s2.getPkValue());
        view.postBack("warehouse", w2.getPkValue());
        // With isonlynullfield on, B1 keeps S1 W1 because it already had values, and only the
        // empty B2 receives S2 W2.
        view.postBack("isonlynullfield", true);
        view.click("btnok");
        assertEquals("修改成功", view.getSuccessNotifications().get(0));
        assertEquals("S1 W1 X|S2 W2 null", entries(b1) + "|" + entries(b2));
        assertEquals("btnok", view.getReturnData());

        view.postBack("isonlynullfield", false);
        // Posting null for warehouse makes OK ask for confirmation before the batch clears the
        // field.
        view.postBack("warehouse", null);
        view.click("btnok");
        assertEquals("“仓库”字段值为空，请确认是否要批量清空？", view.getConfirmMessages().get(0));
        view.answerConfirm(MessageBoxResult.Yes);
        // After confirming, B1 is rewritten to "S2 null null" and B2 fails because its divide
        // basis requires a warehouse. The tip reports one success and one failure and names B2.
        assertEquals("修改成功1条，修改失败1条\n单据编号【B2】修改失败，账簿下的划分依据包含仓库，仓库必录，但未录入值。",
                view.getTipNotifications().get(0));
        assertEquals("S2 null null|S2 W2 null", entries(b1) + "|" + entries(b2));
    }

    /**
     * Saves a bill with one entry row. Account type is "X" only when a storage org is given, so
     * entries() shows whether a row was later rewritten.
     */
    private static DynamicObject bill(String billNo, boolean isUpdateCost, DynamicObject calOrg, DynamicObject acct,
            DynamicObject storageOrg, DynamicObject warehouse) {
        DynamicObject bill = save("cal_costadjustbill", "billno", billNo, "isupdatecost", isUpdateCost, "calorg", calOrg,
                "costaccount", acct);
        DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
        row.set("storageorgunit", storageOrg);
        row.set("warehouse", warehouse);
        row.set("accounttype", storageOrg == null ? null : "X");
        SaveServiceHelper.save(new DynamicObject[] { bill });
        return bill;
    }

    /**
     * Reloads the bill from the store instead of reading the passed object, so the string shows
     * what the plugin saved. The format is "org warehouse accounttype", with "null" for an absent
     * part.
     */
    private static String entries(DynamicObject bill) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "cal_costadjustbill")
                .getDynamicObjectCollection("entryentity").get(0);
        DynamicObject org = row.getDynamicObject("storageorgunit");
        DynamicObject warehouse = row.getDynamicObject("warehouse");
        return (org == null ? null : org.getString("number")) + " " + (warehouse == null ? null : warehouse.getString("number"))
                + " " + row.getString("accounttype");
    }
}
