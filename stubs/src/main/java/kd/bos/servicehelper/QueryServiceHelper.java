// Stand-in for the platform class kd.bos.servicehelper.QueryServiceHelper: flat queries of the in-memory entity store.
package kd.bos.servicehelper;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.impl.EntityQuery;
import kd.bos.orm.query.QFilter;

/** Select strings, paths and filters as kd.bos.orm.impl.EntityQuery describes; orderBy is "field [asc|desc], ...". */
public class QueryServiceHelper {
    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        EntityQuery.Result r = EntityQuery.select(entity, selectFields, filters, orderBy);
        return Algo.create(algoKey).createDataSet(r.rows.iterator(), r.rowMeta());
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        EntityQuery.Result r = EntityQuery.select(entity, selectFields, filters, orderBy);
        return EntityQuery.plain(entity, r.names, r.rows);
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !EntityQuery.matching(entity, filters).isEmpty();
    }
}
