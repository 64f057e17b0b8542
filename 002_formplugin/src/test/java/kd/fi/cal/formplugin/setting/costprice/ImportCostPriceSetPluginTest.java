/*
 * Tests the dialog that chooses a cost price for import. Three schemes reference P1, P2 and P3. S2
 * is disabled and S3 falls outside the "costpricefilter" custom parameter, so only P1 is expected
 * in the combo. The combo's captions come from the cost price record saved under its fixed id.
 * After P1 is chosen and async fetching is turned on, OK is expected to return a map with
 * costprice and async and then close the dialog.
 */
package kd.fi.cal.formplugin.setting.costprice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.impl.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ImportCostPriceSetPluginTest {

    @BeforeEach
    void clean() {
        EntityStore.clear();
    }

    @Test
    void offersRulesOfEnabledFilteredSchemesAndReturnsTheChoice() {
        DynamicObject costPrice = BusinessDataServiceHelper.newDynamicObject("cal_costprice");
        costPrice.set("id", 752057291171328000L);
        for (String num : new String[] { "P1", "P2", "P3" }) {
            DynamicObject row = costPrice.getDynamicObjectCollection("entry").addNew();
            row.set("pricenum", num);
            row.set("pricename", "price " + num);
        }
        scheme("S1", "1", "P1");
        // Enable "0" marks S2 disabled, so P2 must not be offered even though the filter matches
        // S2.
        scheme("S2", "0", "P2");
        scheme("S3", "1", "P3");
        SaveServiceHelper.save(new DynamicObject[] { costPrice });
        FormShowParameter p = new FormShowParameter();
        p.setFormId("cal_importcostpriceset");
        // The filter is passed as a condition string, and it leaves S3 out even though S3 is
        // enabled.
        p.setCustomParam("costpricefilter", "number in ('S1','S2')");
        FormView view = new FormView(p, new ImportCostPriceSetPlugin()).open();

        ComboEdit combo = view.getControl("costprice");
        assertEquals("P1", combo.getComboItems().stream().map(ComboItem::getValue).collect(Collectors.joining(",")));
        view.postBack("costprice", "P1");
        view.postBack("asyncgetprice", true);
        view.click("btnok");
        Map<String, Object> expected = new HashMap<>();
        expected.put("costprice", "P1");
        expected.put("async", true);
        assertEquals(expected, view.getReturnData());
        assertTrue(view.isClosed());
    }

    /**
     * Saves one scheme per call with a single entry that references the given price number.
     */
    private static void scheme(String number, String enable, String costPrice) {
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("cal_pricescheme");
        scheme.set("number", number);
        scheme.set("enable", enable);
        scheme.getDynamicObjectCollection("entry").addNew().set("costprice", costPrice);
        SaveServiceHelper.save(new DynamicObject[] { scheme });
    }
}
