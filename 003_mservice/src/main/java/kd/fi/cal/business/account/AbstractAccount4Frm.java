/*
 * Builds cached reconciliation datasets for a set of bills and returns the cache id. The instance
 * path reads billIds, org and period from the shared paramMap. It filters the bill type by id,
 * calorg and period, then sums the subclass's amount field per bill id and bill number. The static
 * paths either skip org, period and amount, or build an empty dataset with the same three column
 * names. Every path ends in cache(), which returns a one-element set.
 */
package kd.fi.cal.business.account;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 业务对账数据：对账单据（billType）中 billIds 的单据id、单据编号及金额合计，缓存后返回缓存id。
 * 核算单据按核算组织（org）与期间（period）取数。
 */
public abstract class AbstractAccount4Frm {

    /**
     * The class name is used as the algo key for every query and for the empty dataset built here.
     */
    private static final String ALGO_KEY = AbstractAccount4Frm.class.getName();

    /**
     * Keys read here are billIds, org, period and billType, taken as-is; billType is cast to
     * String.
     */
    protected final Map<String, Object> paramMap;

    protected AbstractAccount4Frm(Map<String, Object> paramMap) {
        this.paramMap = paramMap;
    }

    /**
     * 金额字段（分录字段路径）
     */
    protected abstract String getAmountField();

    public Set<String> getCacheId() {
        QFilter filter = new QFilter("id", "in", paramMap.get("billIds"));
        filter.and("calorg", "=", paramMap.get("org")).and("period", "=", paramMap.get("period"));
        DataSet dataSet = QueryServiceHelper.queryDataSet(ALGO_KEY, (String) paramMap.get("billType"),
                "id as billid,billno," + getAmountField() + " as amount", filter.toArray(), null);
        // Grouping by billid and billno collapses the entry-level rows of the amount path into one
        // summed row per bill. For example, two entries of 10 and 5 give one row with amount 15.
        return cache(dataSet.groupBy(new String[]{"billid", "billno"}).sum("amount").finish());
    }

    /**
     * 其他单据：单据id及单据编号
     */
    public static Set<String> getCacheId(Map<String, Object> paramMap) {
        QFilter filter = new QFilter("id", "in", paramMap.get("billIds"));
        return cache(QueryServiceHelper.queryDataSet(ALGO_KEY, (String) paramMap.get("billType"), "id as billid,billno", filter.toArray(), null));
    }

    public static Set<String> getEmptyDataSetCacheId() {
        RowMeta rowMeta = new RowMeta(new Field[]{new Field("billid", DataType.LongType),
                new Field("billno", DataType.StringType), new Field("amount", DataType.BigDecimalType)});
        // The column names billid, billno and amount match the grouped output of getCacheId(), so
        // an empty result has the same shape.
        return cache(Algo.create(ALGO_KEY).createDataSet(Collections.<Object[]>emptyIterator(), rowMeta));
    }

    private static Set<String> cache(DataSet dataSet) {
        Set<String> cacheIds = new HashSet<>(1);
        // Each call caches one dataset with a default CacheHint and returns its id in a new set.
        cacheIds.add(dataSet.cache(new CacheHint()).getCacheId());
        return cacheIds;
    }
}
