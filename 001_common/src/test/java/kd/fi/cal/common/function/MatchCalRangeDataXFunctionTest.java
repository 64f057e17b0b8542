/*
 * Tests the AlgoX form of range matching on a cost account whose divide basis is warehouse. Range
 * 20 has dimension lot and entries for warehouses 40 and 42. Range 21 is saved with neither a
 * dimension nor entries. Material 51 has the special dimension lot,tracknumber under range 20.
 * Three rows are flatMapped through MatchCalRangeDataXFunction inside a job session, written to an
 * output, read back after commit, and checked column by column.
 */
package kd.fi.cal.common.function;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class MatchCalRangeDataXFunctionTest {

    @BeforeEach
    void clear() {
        EntityStore.clear();
    }

    @Test
    void matchesRowsToCalcRangesOfCostAccount() {
        DynamicObject account = save("cal_bd_costaccount", 1L, "name", "A1",
                "dividebasis", save("cal_bd_dividebasis", 7L, "dividebasis", "warehouse"),
                "calpolicy", save("cal_bd_calpolicy", 8L), "calorg", save("bos_org", 9L));
        DynamicObject sysCtrl = BusinessDataServiceHelper.newDynamicObject("cal_sysctrlentity");
        DynamicObject ctrlRow = sysCtrl.getDynamicObjectCollection("entry").addNew();
        ctrlRow.set("costaccount", account);
        // The period only needs to exist as the current period; none of its fields are set.
        ctrlRow.set("currentperiod", save("bd_period", 5L));
        SaveServiceHelper.save(new DynamicObject[]{sysCtrl});
        DynamicObject range = BusinessDataServiceHelper.newDynamicObject("cal_bd_calrange");
        range.set("id", 20L);
        range.set("costaccount", account);
        range.set("enable", "1");
        range.set("status", "C");
        range.set("caldimension", save("cal_bd_caldimension", 30L, "caldimension", "lot"));
        range.getDynamicObjectCollection("entry").addNew().set("warehouse", save("bd_warehouse", 40L));
        // A second entry makes range 20 cover warehouse 42 as well as 40.
        range.getDynamicObjectCollection("entry").addNew().set("warehouse", save("bd_warehouse", 42L));
        SaveServiceHelper.save(new DynamicObject[]{range});
        // Range 21 has no caldimension and no entries.
        save("cal_bd_calrange", 21L, "costaccount", account, "enable", "1", "status", "C");
        DynamicObject spDimension = BusinessDataServiceHelper.newDynamicObject("cal_bd_materialdimension");
        spDimension.set("calrange", range);
        spDimension.set("enable", "1");
        spDimension.set("status", "C");
        DynamicObject spRow = spDimension.getDynamicObjectCollection("entry").addNew();
        spRow.set("caldimension", save("cal_bd_caldimension", 31L, "caldimension", "lot,tracknumber"));
        spRow.set("material", save("bd_material", 51L));
        SaveServiceHelper.save(new DynamicObject[]{spDimension});
        // Twelve columns in all: the range and dimension slots, the material group, and the flow
        // and dimension fields that matching may keep or blank.
        String[] names = {"calrangeid", "caldimension", "mal_group_longnumber", "material", "warehouse", "location",
                "owner", "ownertype", "storageorgunit", "invstatus", "invtype", "lot"};
        // Only these three columns are strings; the loop below types every other column as Long.
        List<String> texts = Arrays.asList("mal_group_longnumber", "ownertype", "lot");
        Field[] fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            fields[i] = new Field(names[i], texts.contains(names[i]) ? DataType.StringType : DataType.LongType);
        }
        RowMeta meta = new RowMeta(fields);
        // The rows differ only in material and warehouse: (50, 40), (50, 41) and (51, 42).
        DataSet ds = Algo.create("test").createDataSet(Arrays.asList(
                new Object[]{null, null, "01", 50L, 40L, 60L, 70L, "bos_org", 80L, 90L, 91L, "L1"},
                new Object[]{null, null, "01", 50L, 41L, 60L, 70L, "bos_org", 80L, 90L, 91L, "L1"},
                new Object[]{null, null, "01", 51L, 42L, 60L, 70L, "bos_org", 80L, 90L, 91L, "L1"}).iterator(), meta);
        JobSession session = AlgoX.createSession("test");

        // flatMap is lazy here; nothing runs until the session is committed.
        DataSetX result = session.fromInput(new DataSetInput(ds)).flatMap(new MatchCalRangeDataXFunction(meta, 1L,
                new String[]{"calrangeid", "caldimension", "mal_group_longnumber", "material"}));

        // The output takes the result's row meta, so the read-back rows have the same twelve
        // columns.
        DataSetOutput output = new DataSetOutput(result.getRowMeta());
        result.output(output);
        // Commit runs the job and waits up to one minute. readDataSet works only after that.
        session.commit(1, TimeUnit.MINUTES);
        DataSet rows = session.readDataSet(output.getId());
        // A range of several entries keeps its id and blanks the flow fields; the empty range keeps the divide basis.
        assertEquals("[20, 30, 01, 50, 0, 0, 0, , 0, 0, 0, L1]", rows.next().toString());
        // The row for warehouse 41 ends with range 0 and dimension 0, not 21. Its lot is emptied,
        // while material 50 and warehouse 41 stay.
        assertEquals("[0, 0, 01, 50, 41, 0, 0, , 0, 0, 0, ]", rows.next().toString());
        // The material's special dimension (lot,tracknumber) keeps the lot.
        assertEquals("[20, 31, 01, 51, 0, 0, 0, , 0, 0, 0, L1]", rows.next().toString());
    }

    /**
     * Same pair-wise builder as in the other range test: it sets the id, saves, and returns the
     * record for use as a reference.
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
