/*
 * Checks that JsonEntryServiceHelper.queryJsonSubEntryDataSet turns the JSON array kept in each
 * entry's subentryentity_json into DataSet rows. Each row carries the bill id and the selected
 * fields. Each test saves a bill with id 1 into an emptied EntityStore and filters on its billno.
 */
package kd.fi.cal.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class JsonEntryServiceHelperTest {

    @BeforeEach
    void clean() {
        EntityStore.clear();
    }

    @Test
    void queryJsonSubEntryDataSetGivesOneRowPerSubEntry() {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cal_stdcostdiffbill");
        bill.set("id", 1L);
        bill.set("billno", "D1");
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
        // costsubelement comes once as an object carrying id and number and once as a bare id;
        // both end up as the id in the expected rows.
        entries.addNew().set("subentryentity_json",
                "[{\"costsubelement\":{\"id\":11,\"number\":\"M\"},\"actualcost\":\"2.5\"},{\"costsubelement\":12,\"actualcost\":3}]");
        // An empty array still yields one row, whose sub-entry columns are null.
        entries.addNew().set("subentryentity_json", "[]");
        SaveServiceHelper.save(new DynamicObject[]{bill});

        DataSet rows = JsonEntryServiceHelper.queryJsonSubEntryDataSet("test", "cal_stdcostdiffbill",
                "billno as billno,entryentity.subentryentity.costsubelement as costsubelement,"
                        + "entryentity.subentryentity.actualcost as actualcost",
                "entryentity.subentryentity", new QFilter("billno", "=", "D1").toArray(), null);

        List<String> result = new ArrayList<>();
        rows.forEach(row -> result.add(row.toString()));
        // With no sort field, rows follow entry order and then array order. Each row starts with
        // the id, followed by the selected fields in their select order.
        assertEquals("[[1, D1, 11, 2.5], [1, D1, 12, 3], [1, D1, null, null]]", result.toString());
    }

    @Test
    void queryJsonSubEntryDataSetTakesFieldsWithoutAliasOrUnderAnotherName() {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cal_stdcostdiffbill");
        bill.set("id", 1L);
        bill.set("billno", "D1");
        bill.getDynamicObjectCollection("entryentity").addNew().set("subentryentity_json", "[{\"actualcost\":3}]");
        SaveServiceHelper.save(new DynamicObject[]{bill});

        DataSet rows = JsonEntryServiceHelper.queryJsonSubEntryDataSet("test", "cal_stdcostdiffbill",
                "entryentity.subentryentity.actualcost,billno", "entryentity.subentryentity",
                new QFilter("billno", "=", "D1").toArray(), null);

        // Although actualcost is selected first and without an alias, it appears after billno.
        assertEquals("[1, D1, 3]", rows.next().toString());

        DataSet renamed = JsonEntryServiceHelper.queryJsonSubEntryDataSet("test", "cal_stdcostdiffbill",
                "billno,entryentity.subentryentity.actualcost as cost", "entryentity.subentryentity",
                new QFilter("billno", "=", "D1").toArray(), null);
        // The value is read under its alias. assertEquals on BigDecimal compares scale too, so the
        // JSON 3 must come back with scale zero.
        assertEquals(new BigDecimal("3"), renamed.next().getBigDecimal("cost"));
    }
}
