/*
 * Checks that DiffJsonEntryServiceHelper.queryJsonSubEntryDataSet expands the JSON array in each
 * entry's subentryentity_json into one DataSet row per element, joined with the bill's own fields.
 * Each test clears EntityStore and saves bill T0, which holds a real sub-entry row. It then saves
 * bills whose sub-entries exist only as JSON and queries them through a billno filter that leaves
 * T0 out.
 */
package kd.fi.cal.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class DiffJsonEntryServiceHelperTest {

    private static final String ENTITY = "cal_costadjustbill";

    /**
     * Builds an unsaved bill with a single entry row whose sub-entry data is the given JSON
     * string.
     */
    private static DynamicObject bill(String billNo, String subEntryJson) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        bill.set("billno", billNo);
        bill.getDynamicObjectCollection("entryentity").addNew().set("subentryentity_json", subEntryJson);
        return bill;
    }

    @Test
    public void queryJsonSubEntryDataSetGivesOneRowPerSubEntryRow() {
        EntityStore.clear();
        // A loaded bill holds its sub-entry rows as a collection; this one shows the sub-entry's fields to the entity type.
        DynamicObject shown = bill("T0", null);
        DynamicObject subRow = shown.getDynamicObjectCollection("entryentity").get(0).getDynamicObjectCollection("subentryentity").addNew();
        subRow.set("costsubelement", BusinessDataServiceHelper.newDynamicObject("cal_bd_costsubelement"));
        subRow.set("actualcost", BigDecimal.ONE);
        // The first element gives costsubelement as an object with an id and actualcost as a
        // string, the second gives both as bare numbers. The expected rows read them as the ids 11
        // and 12 and the decimals 2.5 and 3.
        DynamicObject first = bill("D1", "[{\"costsubelement\":{\"id\":11},\"actualcost\":\"2.5\"},{\"costsubelement\":12,\"actualcost\":3}]");
        DynamicObject second = bill("D2", "[{\"costsubelement\":13,\"actualcost\":1}]");
        SaveServiceHelper.save(new DynamicObject[]{shown, first, second});

        // The last argument sorts by actualcost, so D2's single row with cost 1 comes before D1's
        // rows with 2.5 and 3.
        DataSet rows = DiffJsonEntryServiceHelper.queryJsonSubEntryDataSet("test", ENTITY,
                "entryentity.subentryentity.actualcost as actualcost,billno as billno,"
                        + "entryentity.subentryentity.costsubelement as costsubelement",
                "entryentity.subentryentity", new QFilter("billno", "in", Arrays.asList("D1", "D2")).toArray(), "actualcost");

        List<String> result = new ArrayList<>();
        rows.forEach(row -> result.add(row.toString()));
        // Each row starts with the bill's primary key, which was not selected, and holds billno
        // before the sub-entry fields even though actualcost is listed first in the select.
        assertEquals(Arrays.asList("[" + second.getPkValue() + ", D2, 1, 13]", "[" + first.getPkValue() + ", D1, 2.5, 11]",
                "[" + first.getPkValue() + ", D1, 3, 12]"), result);
    }

    @Test
    public void queryJsonSubEntryDataSetTakesFieldsWithoutAliasOrUnderAnotherName() {
        EntityStore.clear();
        DynamicObject shown = bill("T0", null);
        shown.getDynamicObjectCollection("entryentity").get(0).getDynamicObjectCollection("subentryentity").addNew().set("actualcost", BigDecimal.ONE);
        DynamicObject first = bill("D1", "[{\"actualcost\":3}]");
        SaveServiceHelper.save(new DynamicObject[]{shown, first});

        // No alias on the sub-entry field and no sort; the expected row again puts the key first
        // and billno before the cost.
        DataSet rows = DiffJsonEntryServiceHelper.queryJsonSubEntryDataSet("test", ENTITY, "entryentity.subentryentity.actualcost,billno",
                "entryentity.subentryentity", new QFilter("billno", "=", "D1").toArray(), null);

        assertEquals("[" + first.getPkValue() + ", D1, 3]", rows.next().toString());

        // With actualcost selected as cost, the value is read under the alias. assertEquals on
        // BigDecimal also checks scale, so the JSON 3 must come back with scale zero.
        DataSet renamed = DiffJsonEntryServiceHelper.queryJsonSubEntryDataSet("test", ENTITY, "billno,entryentity.subentryentity.actualcost as cost",
                "entryentity.subentryentity", new QFilter("billno", "=", "D1").toArray(), null);
        assertEquals(new BigDecimal("3"), renamed.next().getBigDecimal("cost"));
    }
}
