package kd.fi.cal.mservice;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Test data of the service tests: records in the stand-in store, rows in the H2 tables of route "cal".
 */
final class Records {

    static final DBRoute CAL = DBRoute.of("cal");
    private static final Set<String> PARAMS_SET = new HashSet<>();

    /** A new record of the entity with the given property values (name, value, ...), not saved. */
    static DynamicObject record(String entity, Object... keyValues) {
        return fill(BusinessDataServiceHelper.newDynamicObject(entity), keyValues);
    }

    /** A new row of the record's entry with the given values. */
    static DynamicObject row(DynamicObject parent, String entry, Object... keyValues) {
        return fill(parent.getDynamicObjectCollection(entry).addNew(), keyValues);
    }

    static DynamicObject save(DynamicObject record) {
        SaveServiceHelper.save(new DynamicObject[]{record});
        return record;
    }

    static DynamicObject save(String entity, Object... keyValues) {
        return save(record(entity, keyValues));
    }

    static DynamicObject load(String entity, Object id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    /** Sets the database parameters (key, value, ...), dropping those that an earlier call set; the shipped ones stay. */
    static void dbParams(String... keyValues) {
        for (String key : PARAMS_SET) {
            DB.update(CAL, "delete from t_cal_dbparam where fkey = ?", new Object[]{key});
        }
        PARAMS_SET.clear();
        for (int i = 0; i < keyValues.length; i += 2) {
            DB.update(CAL, "insert into t_cal_dbparam (fkey, fvalue) values (?, ?)", new Object[]{keyValues[i], keyValues[i + 1]});
            PARAMS_SET.add(keyValues[i]);
        }
    }

    static void sql(String sql, Object... params) {
        DB.update(CAL, sql, params);
    }

    /** The first row of the query, one value per column; null when there is none. */
    static List<Object> first(String sql, Object... params) {
        return DB.query(CAL, sql, params, rs -> {
            if (!rs.next()) {
                return null;
            }
            List<Object> values = new ArrayList<>();
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                values.add(rs.getObject(i));
            }
            return values;
        });
    }

    private static DynamicObject fill(DynamicObject record, Object... keyValues) {
        for (int i = 0; i < keyValues.length; i += 2) {
            record.set((String) keyValues[i], keyValues[i + 1]);
        }
        return record;
    }

    private Records() {
    }
}
