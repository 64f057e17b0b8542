/*
 * Tests the cost price category form, whose numbered rows are referenced by price schemes. open()
 * saves one cost price record with rows A1 to A3, all using price P1, and a scheme S1 that
 * references A1, then opens the bill view with the plugin. The tests expect the form to refuse
 * renaming or deleting a referenced number, with a tip naming the scheme. It must also refuse a
 * number already used by another row, naming that row. Finally, the price combo should list the
 * price library, and a filter returned by the bill filter dialog should land on the row that
 * opened it.
 */
package kd.fi.cal.formplugin.setting.costprice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.impl.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class CostPricePluginTest {

    @BeforeEach
    void clean() {
        EntityStore.clear();
    }

    @Test
    void refusesToRenameOrDeleteANumberThatASchemeUses() {
        BillView view = open();
        // postBack returns false when the change is refused, and row 0 must still hold A1
        // afterwards.
        assertFalse(view.postBack("pricenum", "Z1", 0));
        assertEquals("成本取价配置：S1引用了该成本价类别，不允许修改编码。", view.getTipNotifications().get(0));
        assertEquals("A1", view.getModel().getValue("pricenum", 0));
        // Row 1 (A2) is not referenced by any scheme, so renaming it is accepted.
        assertTrue(view.postBack("pricenum", "Z2", 1));

        ((EntryGrid) view.getControl("entry")).selectRows(1, 0);
        view.itemClick("advcontoolbarap", "deleteentry");
        assertEquals(Collections.singletonList("成本取价配置：S1引用了该成本价类别，不允许删除。"), view.getMessages());
    }

    @Test
    void refusesANumberOfALaterRow() {
        BillView view = open();
        assertFalse(view.postBack("pricenum", "A3", 1));
        assertEquals("该成本价类别与第3行的成本价类别编码重复，请修改。", view.getTipNotifications().get(0));
    }

    @Test
    void offersThePriceLibraryInThePriceTypeCombo() {
        DynamicObject lib = BusinessDataServiceHelper.newDynamicObject("cal_pricelib");
        // The combo is expected to be filled from the price library saved under this fixed id.
        lib.set("id", 747819409392815104L);
        DynamicObject price = lib.getDynamicObjectCollection("entry").addNew();
        price.set("pricenum", "P1");
        price.set("pricename", "Purchase price");
        SaveServiceHelper.save(new DynamicObject[] { lib });
        ComboItem item = open().<ComboEdit>getControl("prices").getComboItems().get(0);
        assertEquals("P1", item.getValue());
        assertEquals("Purchase price", item.getCaption().toString());
    }

    @Test
    void opensTheBillFilterOfTheRowsBusinessObjectAndKeepsTheFilterOnThatRow() {
        BillView view = open();
        DynamicObject entity = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
        entity.set("id", "im_purinbill");
        SaveServiceHelper.save(new DynamicObject[] { entity });
        // The row's business object decides which entity the filter dialog is opened for, as the
        // entityNumber parameter below shows.
        assertTrue(view.postBack("entityobject", "im_purinbill", 1));
        view.click("billfilterdesc");
        FormShowParameter dialog = view.getShownForms().get(0);
        assertEquals("im_purinbill", dialog.getCustomParam("entityNumber"));

        FormView filter = (FormView) view.getView(dialog.getPageId());
        Map<String, Object> result = new HashMap<>();
        // rowIndex in the returned map tells the parent which row receives the filter. Here it is
        // row 1, the row whose business object was set.
        result.put("rowIndex", 1);
        result.put("filter", "{\"qty\":1}");
        filter.returnDataToParent(result);
        filter.close();
        assertEquals("{\"qty\":1}", view.getModel().getEntryRowEntity("entry", 1).get("billfilter_tag"));
    }

    private static BillView open() {
        DynamicObject costPrice = BusinessDataServiceHelper.newDynamicObject("cal_costprice");
        costPrice.set("id", 752057291171328000L);
        for (int i = 1; i <= 3; i++) {
            DynamicObject row = costPrice.getDynamicObjectCollection("entry").addNew();
            row.set("seq", i);
            row.set("pricenum", "A" + i);
            row.set("prices", "P1");
        }
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("cal_pricescheme");
        scheme.set("number", "S1");
        scheme.getDynamicObjectCollection("entry").addNew().set("costprice", "A1");
        SaveServiceHelper.save(new DynamicObject[] { costPrice, scheme });
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId("cal_costprice");
        return (BillView) new BillView(p, new CostPricePlugin()).open();
    }
}
