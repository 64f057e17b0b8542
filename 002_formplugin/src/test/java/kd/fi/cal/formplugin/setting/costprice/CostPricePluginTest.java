package kd.fi.cal.formplugin.setting.costprice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.bill.BillView;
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
        assertFalse(view.postBack("pricenum", "Z1", 0));
        assertEquals("成本取价配置：S1引用了该成本价类别，不允许修改编码。", view.getTipNotifications().get(0));
        assertEquals("A1", view.getModel().getValue("pricenum", 0));
        assertTrue(view.postBack("pricenum", "Z2", 1));

        ((EntryGrid) view.getControl("entry")).selectRows(1, 0);
        KDBizException e = assertThrows(KDBizException.class, () -> view.itemClick("advcontoolbarap", "deleteentry"));
        assertEquals("成本取价配置：S1引用了该成本价类别，不允许删除。", e.getMessage());
    }

    @Test
    void refusesANumberOfALaterRow() {
        BillView view = open();
        assertFalse(view.postBack("pricenum", "A3", 1));
        assertEquals("该成本价类别与第3行的成本价类别编码重复，请修改。", view.getTipNotifications().get(0));
    }

    private static BillView open() {
        DynamicObject costPrice = BusinessDataServiceHelper.newDynamicObject("cal_costprice");
        costPrice.set("id", 752057291171328000L);
        for (int i = 1; i <= 3; i++) {
            DynamicObject row = costPrice.getDynamicObjectCollection("entry").addNew();
            row.set("seq", i);
            row.set("pricenum", "A" + i);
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
