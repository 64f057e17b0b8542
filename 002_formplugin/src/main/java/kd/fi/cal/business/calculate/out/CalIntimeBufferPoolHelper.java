/*
 * Takes bills out of the real-time calculation buffer pool. Bills whose pool row has status B are
 * held back, and the pool rows of the rest are deleted with one filtered delete.
 */
package kd.fi.cal.business.calculate.out;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 实时核算缓冲池：待实时出库核算的单据
 */
public class CalIntimeBufferPoolHelper {

    private static final String BUFFER_POOL = "cal_intimebufferpool";

    /**
     * 核算中
     */
    private static final String STATUS_CALCULATING = "B";

    /**
     * 把单据移出缓冲池，返回可删除的单据id。A bill that the pool is calculating right now stays in the pool
     * and is not returned; the pool rows of the others are deleted.
     */
    public static Set<Long> removeBufferPoolRevBill(String entity, List<Long> billIds) {
        // Starts from every requested id, so an id with no pool row at all is also returned as
        // removable, and duplicates in billIds collapse here.
        Set<Long> removableIds = new HashSet<>(billIds);
        QFilter filter = new QFilter("billentity", "=", entity);
        filter.and(new QFilter("billid", "in", billIds));
        for (DynamicObject pooled : QueryServiceHelper.query(BUFFER_POOL, "billid,status", filter.toArray())) {
            // The id is dropped before the delete filter below is built, so a bill being
            // calculated keeps its pool row.
            if (STATUS_CALCULATING.equals(pooled.getString("status"))) {
                removableIds.remove(pooled.getLong("billid"));
            }
        }
        // The delete is skipped when every requested bill is being calculated.
        if (!removableIds.isEmpty()) {
            QFilter removeFilter = new QFilter("billentity", "=", entity);
            removeFilter.and(new QFilter("billid", "in", removableIds));
            DeleteServiceHelper.delete(BUFFER_POOL, removeFilter.toArray());
        }
        return removableIds;
    }
}
