/*
 * Checks that DynamicFieldCreateHelper.dynAddElementCostFields adds a unit-cost and a cost decimal
 * field for each cost sub-element to an open form's entry. The fields must appear both in the
 * entity type and as grid columns. The test also checks that the resulting entry element can be
 * read back through getEntryElement. Each test starts from an empty EntityStore with the helper's
 * thread-cache keys cleared, then opens a form over one saved bill.
 */
package kd.fi.cal.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.DecimalProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.impl.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.metadata.DecimalElement;
import kd.fi.cal.common.metadata.Element;
import kd.fi.cal.common.metadata.EntryElement;

public class DynamicFieldCreateHelperTest {

    private static final String ENTITY = "cal_costupdateapplybill";

    /**
     * Nulling these three ThreadCache keys keeps metadata built by an earlier test on the same
     * thread from being picked up again.
     */
    @BeforeEach
    public void setUp() {
        EntityStore.clear();
        ThreadCache.put("calinentryap" + ENTITY, null);
        ThreadCache.put("entryapitems" + ENTITY, null);
        ThreadCache.put("entryElement", null);
    }

    /**
     * Saves one bill with a single entry row (material 55) so the opened form has entry data, and
     * returns the opened view.
     */
    static FormView openForm() {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        bill.getDynamicObjectCollection("entryentity").addNew().set("material", 55L);
        SaveServiceHelper.save(new DynamicObject[]{bill});
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(ENTITY);
        return new FormView(parameter).open();
    }

    /**
     * Collects the keys of the given controls in their grid order, so the column assertions can
     * check position.
     */
    static List<String> keys(List<Control> controls) {
        List<String> keys = new ArrayList<>();
        for (Control control : controls) {
            keys.add(control.getKey());
        }
        return keys;
    }

    @Test
    public void addsCostFieldsOfEachSubElementAndCachesThem() {
        FormView view = openForm();
        DynamicObject subElement = BusinessDataServiceHelper.newDynamicObject("cal_bd_costsubelement");
        // The field keys are the lower-cased sub-element number plus a suffix, so CL01 gives
        // cl01_unitcost and cl01_cost.
        subElement.set("number", "CL01");
        subElement.set("name", "材料");
        DynamicObjectCollection subElements = new DynamicObjectCollection();
        subElements.addNew().set("fbasedataid", subElement);
        DynamicObject currency = BusinessDataServiceHelper.newDynamicObject("bd_currency");
        // Price precision 6 becomes the unit-cost field's scale, which is checked on the cached
        // element at the end.
        currency.set("priceprecision", 6);
        currency.set("amtprecision", 2);

        EntryGrid grid = view.getControl("entryentity");
        DynamicFieldCreateHelper.dynAddElementCostFields(subElements, view, ENTITY, currency);

        EntryType entryType = (EntryType) view.getModel().getDataEntityType().getAllEntities().get("entryentity");
        assertTrue(entryType.getProperties().get("cl01_cost") instanceof DecimalProp);
        List<String> columns = keys(grid.getItems());
        // The two new columns come last in the grid, unit cost before cost, and the cost column is
        // added only once.
        assertEquals(Arrays.asList("cl01_unitcost", "cl01_cost"), columns.subList(columns.size() - 2, columns.size()));
        assertEquals(1, Collections.frequency(columns, "cl01_cost"));
        // A new row accepts and returns a value for the added field, so the property is live in
        // the model; compareTo ignores any scale difference.
        int row = view.getModel().createNewEntryRow("entryentity");
        view.getModel().setValue("cl01_cost", new BigDecimal("12.50"), row);
        assertEquals(0, new BigDecimal("12.50").compareTo((BigDecimal) view.getModel().getValue("cl01_cost", row)));
        // The first client call the view sends is createGridColumns. Its first argument is a map
        // whose columns list is expected to hold four entries.
        Object[] call = view.getClientCalls().get(0);
        assertEquals("createGridColumns", call[1]);
        assertEquals(4, ((List<?>) ((Map<?, ?>) ((Object[]) call[2])[0]).get("columns")).size());

        // Clearing the thread-cached entry element means the element read below has to come from
        // the view's page cache.
        ThreadCache.put("entryElement", null);
        EntryElement cached = DynamicFieldCreateHelper.getEntryElement(view.getPageCache(), ENTITY);
        List<String> names = new ArrayList<>();
        for (Element element : cached.getItems()) {
            names.add(element.getName());
        }
        assertEquals(Arrays.asList("cl01_unitcost", "cl01_cost"), names);
        assertEquals(6, ((DecimalField) ((DecimalElement) cached.getItems().get(0)).getField()).getScale());
    }
}
