/*
 * Reads warehouse and location ids from the warehouse setup rows, filtered by storage org or
 * warehouse. The public methods each build one filter and share queryIds, which runs the query and
 * collects the ids.
 */
package kd.fi.cal.common.helper;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 供应链仓库设置（im_warehousesetup）：每行为库存组织 org 下的一个仓库 warehouse，分录 entryentity 为其库位 location
 */
public class SCMHelper {

    private static final String WAREHOUSE_SETUP = "im_warehousesetup";

    /**
     * 库存组织（按编码）下的仓库
     */
    public static Long[] getAllWarehouseIDs(String storageOrgNumber) {
        return queryIds("warehouse", new QFilter("org.number", "=", storageOrgNumber));
    }

    /**
     * 库存组织下的仓库
     */
    public static Long[] getAllWarehouseIDs(Object[] storageOrgIds) {
        // Empty input returns at once, without a query.
        if (storageOrgIds == null || storageOrgIds.length == 0) {
            return new Long[0];
        }
        return queryIds("warehouse", new QFilter("org", "in", Arrays.asList(storageOrgIds)));
    }

    /**
     * 仓库下的库位
     */
    public static Long[] getAllLocationIDs(Object[] warehouseIds) {
        if (warehouseIds == null || warehouseIds.length == 0) {
            return new Long[0];
        }
        return queryIds("entryentity.location", new QFilter("warehouse", "in", Arrays.asList(warehouseIds)));
    }

    private static Long[] queryIds(String field, QFilter filter) {
        // The linked set drops duplicate ids but keeps query order.
        Set<Long> ids = new LinkedHashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query(WAREHOUSE_SETUP, field + " as id", filter.toArray())) {
            long id = row.getLong("id");
            // Rows without a referenced id read as 0 and are skipped.
            if (id != 0L) {
                ids.add(id);
            }
        }
        return ids.toArray(new Long[0]);
    }
}
