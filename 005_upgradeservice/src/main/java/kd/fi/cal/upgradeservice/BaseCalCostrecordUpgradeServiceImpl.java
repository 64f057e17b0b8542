/*
 * Base for upgrade services that update large cost record tables in primary key ranges. A subclass
 * sets route and servicename and calls getExecSqlParams to split a table into half-open key
 * ranges. It then passes an SQL with two placeholders and those ranges to executeSplitSql, which
 * runs them as one batch.
 */
package kd.fi.cal.upgradeservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 核算成本记录升级服务基类：大表按主键区间分段执行更新
 */
public abstract class BaseCalCostrecordUpgradeServiceImpl {

    private static final Log logger = LogFactory.getLog(BaseCalCostrecordUpgradeServiceImpl.class);
    /**
     * 每段的行数
     */
    private static final long BATCH_ROWS = 100000L;

    protected UpgradeResult result;
    protected DBRoute route;
    protected String servicename;

    public abstract UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);

    /**
     * 按主键把表分为若干半开区间 {下限, 上限}，空表返回空，不超过一段时只有一个区间
     */
    protected Map<Integer, Object[]> getExecSqlParams(String tableName, String pkColumn) {
        // Minimum, maximum and row count in one query; the count alone decides how many ranges are
        // made.
        String sql = "select min(" + pkColumn + ") fmin, max(" + pkColumn + ") fmax, count(1) fcount from " + tableName;
        Map<Integer, Object[]> params = new HashMap<>(16);
        Row row;
        try (DataSet dataSet = DB.queryDataSet(servicename, route, sql)) {
            row = dataSet.next();
        }
        long count = row.getLong("fcount");
        if (count == 0) {
            return params;
        }
        long min = row.getLong("fmin");
        long max = row.getLong("fmax");
        // Ceiling division: 250000 rows give 3 ranges. The key span is split evenly, so with gaps
        // in the keys one range can hold more than BATCH_ROWS rows.
        long segments = (count + BATCH_ROWS - 1) / BATCH_ROWS;
        // The +1 makes segments * step exceed max - min. With min 1, max 300000 and 3 ranges, step
        // is 299999 / 3 + 1 = 100000, giving [1, 100001), [100001, 200001) and [200001, 300001).
        long step = (max - min) / segments + 1;
        for (int i = 0; i < segments; i++) {
            long lower = min + i * step;
            // The last upper bound is max + 1, so the largest key falls inside its half-open
            // range.
            params.put(i, new Object[]{lower, i == segments - 1 ? max + 1 : lower + step});
        }
        return params;
    }

    /**
     * 逐区间执行，全部成功时返回true
     */
    protected boolean executeSplitSql(String sql, Map<Integer, Object[]> params) {
        try {
            List<Object[]> paramList = new ArrayList<>(params.values());
            DB.executeBatch(route, sql, paramList);
            return true;
        } catch (Exception e) {
            logger.error(servicename + " 分段执行失败：" + sql, e);
            return false;
        }
    }
}
