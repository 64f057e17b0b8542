// Stand-in for the platform class kd.bos.orm.ORM: queries of the in-memory entity store.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.impl.EntityQuery;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    /** The columns (names and types) that a select of the entity gives. */
    public RowMeta createRowMeta(String entity, String selectFields) {
        return EntityQuery.rowMeta(entity, selectFields);
    }

    public DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters) {
        return QueryServiceHelper.queryDataSet(algoKey, entity, selectFields, filters, null);
    }

    /** The rows of the data set as flat records keyed by field name. */
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        String[] names = dataSet.getRowMeta().getFieldNames();
        List<Object[]> rows = new ArrayList<>();
        for (Row row : dataSet) {
            Object[] values = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                values[i] = row.get(i);
            }
            rows.add(values);
        }
        return EntityQuery.plain(null, Arrays.asList(names), rows);
    }
}
