/*
 * Tests the price scheme bill, whose entry rows map a source price to a target price. priceList
 * saves a cost price record and a price library under fixed ids, and their numbers are expected to
 * fill the costprice and destprice combos. A new entry row starts with the mapping ys-cal-001 to
 * ys-cal-018. Each change of the price object, or of the row's cost price, is expected to rewrite
 * that mapping. Clicking the bill filter opens cal_billfilter for cal_out_calculate, and the
 * returned filter is stored in a header field.
 */
package kd.fi.cal.formplugin.setting.costprice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.impl.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class CostPriceSchemePluginTest {

    @BeforeEach
    void clean() {
        EntityStore.clear();
    }

    @Test
    void mapsSourceToTargetPriceByPriceObjectAndOpensTheBillFilter() {
        priceList("cal_costprice", 752057291171328000L, "YS-QCJQPJ-001");
        priceList("cal_pricelib", 747819409392815104L, "ys-cal-003", "ys-cal-008");
        BillShowParameter p = new BillShowParameter();
        p.setFormId("cal_pricescheme");
        BillView view = (BillView) new BillView(p, new CostPriceSchemePlugin()).open();
        assertEquals("YS-QCJQPJ-001", items(view, "costprice"));
        assertEquals("ys-cal-003,ys-cal-008", items(view, "destprice"));

        view.getModel().createNewEntryRow("entry");
        assertEquals("ys-cal-001>ys-cal-018", mapping(view));
        // Price object "A" maps row 0 to ys-cal-003 on both sides.
        view.postBack("priceobject", "A");
        assertEquals("ys-cal-003>ys-cal-003", mapping(view));
        // Choosing a cost price while the object is "A" switches the source to ys-cal-008 and
        // leaves the target at ys-cal-003.
        view.postBack("costprice", "YS-QCJQPJ-001", 0);
        assertEquals("ys-cal-008>ys-cal-003", mapping(view));
        // Object "D" maps to ys-cal-002 and back to the default target ys-cal-018.
        view.postBack("priceobject", "D");
        assertEquals("ys-cal-002>ys-cal-018", mapping(view));

        view.click("billfilterdesc");
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("cal_billfilter", shown.getFormId());
        assertEquals("cal_out_calculate", shown.getCustomParam("entityNumber"));
        FormView dialog = (FormView) view.getView(shown.getPageId());
        // This returned map has no rowIndex, and the filter lands in the header's billfilter_tag
        // instead of in an entry row.
        dialog.returnDataToParent(Collections.singletonMap("filter", "{\"filterRow\":[]}"));
        dialog.close();
        assertEquals("{\"filterRow\":[]}", view.getModel().getValue("billfilter_tag"));
    }

    @Test
    void clearingThePriceObjectResetsTheRowsMapping() {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("cal_pricescheme");
        BillView view = (BillView) new BillView(p, new CostPriceSchemePlugin()).open();
        view.getModel().createNewEntryRow("entry");
        view.postBack("priceobject", "A");
        // Posting null restores the same mapping that a freshly created row gets.
        view.postBack("priceobject", null);
        assertEquals("ys-cal-001>ys-cal-018", mapping(view));
    }

    private static String items(BillView view, String key) {
        return ((ComboEdit) view.getControl(key)).getComboItems().stream().map(ComboItem::getValue).collect(Collectors.joining(","));
    }

    private static String mapping(BillView view) {
        // Reads row 0 only and joins source and target as "src>dest".
        return view.getModel().getValue("srcprice", 0) + ">" + view.getModel().getValue("destprice", 0);
    }

    /**
     * Each row uses its number as both number and name, so combo values and captions are equal.
     */
    private static void priceList(String entity, long id, String... numbers) {
        DynamicObject list = BusinessDataServiceHelper.newDynamicObject(entity);
        list.set("id", id);
        for (String number : numbers) {
            DynamicObject row = list.getDynamicObjectCollection("entry").addNew();
            row.set("pricenum", number);
            row.set("pricename", number);
        }
        SaveServiceHelper.save(new DynamicObject[] { list });
    }
}
