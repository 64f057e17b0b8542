// Stand-in for the platform class kd.bos.servicehelper.operation.DeleteServiceHelper: deletes records of the in-memory entity store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.EntityQuery;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    /** Deletes the records that match the filters; returns how many. */
    public static int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (DynamicObject rec : EntityQuery.matching(entity, filters)) {
            count += EntityStore.delete(entity, rec.getPkValue()) ? 1 : 0;
        }
        return count;
    }
}
