/*
 * Saves a cost account, its current period, two calc ranges and a material special dimension in
 * the entity store. It then maps three rows through MatchCalRangeDataSetFunction and checks the
 * calrangeid and caldimension filled into each row. Range 20 covers warehouse 40 with dimension
 * 30. Range 21 has no entries and dimension 31. A special-dimension row under range 20 gives
 * material 50 dimension 32.
 */
package kd.fi.cal.common.function;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class MatchCalRangeDataSetFunctionTest {

    @BeforeEach
    void clear() {
        // Clearing the store keeps records saved by one test from matching rows in another.
        EntityStore.clear();
    }

    @Test
    void fillsRangeAndDimensionOfEachRow() {
        DynamicObject period = save("bd_period", 5L, "periodyear", 2024, "periodnumber", 3);
        // The divide basis "warehouse" is the field that range entries are matched on below.
        DynamicObject account = save("cal_bd_costaccount", 1L, "name", "A1",
                "dividebasis", save("cal_bd_dividebasis", 7L, "dividebasis", "warehouse"),
                "calpolicy", save("cal_bd_calpolicy", 8L), "calorg", save("bos_org", 9L));
        // The system-control entry links account 1 to period 5 as its current period.
        DynamicObject sysCtrl = BusinessDataServiceHelper.newDynamicObject("cal_sysctrlentity");
        DynamicObject ctrlRow = sysCtrl.getDynamicObjectCollection("entry").addNew();
        ctrlRow.set("costaccount", account);
        ctrlRow.set("currentperiod", period);
        SaveServiceHelper.save(new DynamicObject[]{sysCtrl});
        DynamicObject range = BusinessDataServiceHelper.newDynamicObject("cal_bd_calrange");
        range.set("id", 20L);
        range.set("costaccount", account);
        range.set("enable", "1");
        range.set("status", "C");
        range.set("caldimension", save("cal_bd_caldimension", 30L, "caldimension", "material"));
        // Range 20 has a single entry, covering only warehouse 40.
        range.getDynamicObjectCollection("entry").addNew().set("warehouse", save("bd_warehouse", 40L));
        // Range 21 is saved without entries, so it is left for rows that no warehouse entry
        // covers.
        DynamicObject emptyRange = save("cal_bd_calrange", 21L, "costaccount", account, "enable", "1", "status", "C",
                "caldimension", save("cal_bd_caldimension", 31L, "caldimension", "material,lot"));
        // The special dimension points at range 20 and uses the same enable and status values as
        // the ranges.
        DynamicObject spDimension = BusinessDataServiceHelper.newDynamicObject("cal_bd_materialdimension");
        spDimension.set("calrange", range);
        spDimension.set("enable", "1");
        spDimension.set("status", "C");
        DynamicObject spRow = spDimension.getDynamicObjectCollection("entry").addNew();
        spRow.set("caldimension", save("cal_bd_caldimension", 32L, "caldimension", "material,project"));
        spRow.set("material", save("bd_material", 50L));
        SaveServiceHelper.save(new DynamicObject[]{range, emptyRange, spDimension});
        RowMeta meta = new RowMeta(new Field[]{new Field("calrangeid", DataType.LongType),
                new Field("caldimension", DataType.LongType), new Field("mal_group_longnumber", DataType.StringType),
                new Field("material", DataType.LongType), new Field("warehouse", DataType.LongType)});
        // calrangeid and caldimension start null. The rows pair warehouse 40 with materials 50 and
        // 51, then warehouse 41 with material 51.
        DataSet ds = Algo.create("test").createDataSet(Arrays.asList(new Object[]{null, null, "01", 50L, 40L},
                new Object[]{null, null, "01", 51L, 40L}, new Object[]{null, null, "01", 51L, 41L}).iterator(), meta);

        // 1L is the cost account id. map keeps the row order, so the asserts below follow the
        // input rows.
        DataSet result = ds.map(new MatchCalRangeDataSetFunction(meta, 1L,
                new String[]{"calrangeid", "caldimension", "mal_group_longnumber", "material"}));

        // Warehouse 40 selects range 20. Material 50 has a special dimension there, so 32 replaces
        // the range's own 30.
        assertEquals("[20, 32, 01, 50, 40]", result.next().toString());
        // Material 51 has no special dimension, so it keeps range 20's dimension 30.
        assertEquals("[20, 30, 01, 51, 40]", result.next().toString());
        // Warehouse 41 is in no entry, so the row falls to the entry-less range 21 with dimension
        // 31.
        assertEquals("[21, 31, 01, 51, 41]", result.next().toString());
    }

    /**
     * Takes alternating field-name and value arguments, sets the given id, saves, and returns the
     * record so other records can refer to it. An odd count of values throws
     * ArrayIndexOutOfBoundsException.
     */
    private static DynamicObject save(String entity, Long id, Object... values) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(entity);
        record.set("id", id);
        for (int i = 0; i < values.length; i += 2) {
            record.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{record});
        return record;
    }
}
