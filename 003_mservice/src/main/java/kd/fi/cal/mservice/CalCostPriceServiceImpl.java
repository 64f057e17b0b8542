/*
 * Serves cost-price requests: prices for inter-organization transactions and for external
 * documents, accounting field mappings, business legality checks, daily weighted average prices,
 * and opening-balance data cached for later reads. For both pricing methods, the database
 * parameter "costprice_scm_new" chooses the path. When it is on, enabled pricing schemes are
 * applied in chunks through CostPrice4Others. When it is off, the whole map goes to
 * CostPrice4SCMHelper in one call. Most methods log their inputs and results and hand the work to
 * a helper. The opening-balance method builds a filtered balance DataSet and returns only the id
 * of its cache.
 */
package kd.fi.cal.mservice;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.balance.BalanceDimFieldParser;
import kd.fi.cal.business.costprice.CostPrice4Others;
import kd.fi.cal.business.costprice.CostPrice4SCMHelper;
import kd.fi.cal.business.costprice.DayAvgPriceHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CalFieldMapHelper;
import kd.fi.cal.mservice.api.CalCostPriceService;

public class CalCostPriceServiceImpl implements CalCostPriceService {
    private static Log log = LogFactory.getLog(CalCostPriceServiceImpl.class);

    /**
     * Returns null, not an empty map, when params is null or empty. The AlgoContext is opened in
     * try-with-resources, so it is closed on every return path, including the early returns inside
     * it.
     */
    @Override
    public Map<Object, Map<String, Object>> getPrice(Map<Object, Map<String, Object>> params) {
        log.info("组织间交易取价参数为:" + params);
        if (params == null || params.isEmpty()) {
            return null;
        }
        log.info("组织间交易取价参数共" + params.size() + "组");
        try (AlgoContext context = Algo.newContext();) {
            // The flag is read on each call, so a change to the parameter takes effect on the next
            // request without a restart.
            boolean scmOpen = CalDbParamServiceHelper.getBoolean("costprice_scm_new");
            if (scmOpen) {//走新的plugin取价
                // The price object "G" picks the pricing schemes for inter-organization trades,
                // and only schemes whose enable field is "1" are used.
                QFilter schemeFilter = new QFilter("priceobject", "=", "G");//组织间交易取价
                schemeFilter.and("enable", "=", "1");
                int size = CalDbParamServiceHelper.getInteger("costprice_scm_size");
                Map<Object, Map<String, Object>> resMap = new HashMap<>(16);
                Map<Object, Map<String, Object>> curParams = new HashMap<>(16);
                for (Map.Entry<Object, Map<String, Object>> entry : params.entrySet()) {
                    curParams.put(entry.getKey(), entry.getValue());
                    // With a chunk size of 100 and 250 entries, pricing runs on 100, then on
                    // another 100, and the last 50 are priced after the loop. If the size is zero
                    // or less, every single entry triggers its own call.
                    if (curParams.size() >= size) {
                        Map<Object, Map<String, Object>> curResMap = new CostPrice4Others().getPriceFromEntryParmsMap(curParams, schemeFilter);
                        // A chunk that yields null adds nothing, so keys from that chunk are
                        // simply absent from the merged result.
                        if (curResMap != null) {
                            resMap.putAll(curResMap);
                        }
                        // The buffer is cleared after each call, so every chunk holds only entries
                        // that have not been priced yet.
                        curParams.clear();
                    }
                }
                // Prices the leftover entries that never filled a whole chunk.
                if (curParams.size() > 0) {
                    Map<Object, Map<String, Object>> curResMap = new CostPrice4Others().getPriceFromEntryParmsMap(curParams, schemeFilter);
                    if (curResMap != null) {
                        resMap.putAll(curResMap);
                    }
                }
                log.info("组织间交易取价结果为:" + resMap);
                log.info("组织间交易取价结果共" + (resMap == null ? 0 : resMap.size()) + "组");
                return resMap;
            } else {//旧的代码直接取价
                // The old path gets the full parameter map at once, with no chunking.
                Map<Object, Map<String, Object>> map = new CostPrice4SCMHelper().getCostPriceFromMap4SCM(params);
                log.info("组织间交易取价结果为:" + map);
                log.info("组织间交易取价结果共" + (map == null ? 0 : map.size()) + "组");
                return map;
            }
        }
    }

    /**
     * Works like getPrice, but the caller supplies the price object. A null or empty price object
     * returns null before any database parameter is read.
     */
    @Override
    public Map<Object, Map<String, Object>> getPrice4ExtSys(String priceObject, Map<Object, Map<String, Object>> params) {
        log.info("外部单据取价【" + priceObject + "】取价参数为:" + params);
        if (StringUtils.isEmpty(priceObject) || params == null || params.isEmpty()) {
            return null;
        }
        log.info("外部单据取价【" + priceObject + "】取价参数共" + params.size() + "组");
        try (AlgoContext context = Algo.newContext();) {
            boolean scmOpen = CalDbParamServiceHelper.getBoolean("costprice_scm_new");
            if (scmOpen) {//走新的plugin取价
                // The scheme filter uses the caller's price object in place of the fixed
                // inter-organization value.
                QFilter schemeFilter = new QFilter("priceobject", "=", priceObject);
                schemeFilter.and("enable", "=", "1");
                int size = CalDbParamServiceHelper.getInteger("costprice_scm_size");
                Map<Object, Map<String, Object>> resMap = new HashMap<>(16);
                Map<Object, Map<String, Object>> curParams = new HashMap<>(16);
                for (Map.Entry<Object, Map<String, Object>> entry : params.entrySet()) {
                    curParams.put(entry.getKey(), entry.getValue());
                    if (curParams.size() >= size) {
                        Map<Object, Map<String, Object>> curResMap = new CostPrice4Others().getPriceFromEntryParmsMap(curParams, schemeFilter);
                        if (curResMap != null) {
                            resMap.putAll(curResMap);
                        }
                        curParams.clear();
                    }
                }
                if (curParams.size() > 0) {
                    Map<Object, Map<String, Object>> curResMap = new CostPrice4Others().getPriceFromEntryParmsMap(curParams, schemeFilter);
                    if (curResMap != null) {
                        resMap.putAll(curResMap);
                    }
                }
                log.info("外部单据取价【" + priceObject + "】取价结果为:" + resMap);
                log.info("外部单据取价【" + priceObject + "】取价结果共" + (resMap == null ? 0 : resMap.size()) + "组");
                return resMap;
            } else {//旧的代码直接取价
                // The price object is passed through so the old helper can apply the caller's
                // pricing rules.
                Map<Object, Map<String, Object>> map = new CostPrice4SCMHelper().getCostPriceFromMap4ExtSys(priceObject, params);
                log.info("外部单据取价【" + priceObject + "】取价结果为:" + map);
                log.info("外部单据取价【" + priceObject + "】取价结果共" + (map == null ? 0 : map.size()) + "组");
                return map;
            }
        }
    }

    @Override
    public Map<String, Map<String, String>> getBillFields(Set<String> billTypes) {
        log.info("单据类型：" + billTypes + "获取核算字段映射配置");
        Map<String, Map<String, String>> map = new CalFieldMapHelper().getBillFields(billTypes);
        log.info("单据类型：" + billTypes + "获取字段映射为:" + map);
        return map;
    }

    @Override
    public Map<String, Map<String, String>> getBizBillFields(Set<String> billTypes) {
        log.info("单据类型：" + billTypes + "获取核算字段映射配置");
        Map<String, Map<String, String>> map = new CalFieldMapHelper().getBizBillFields(billTypes);
        log.info("单据类型：" + billTypes + "获取字段映射为:" + map);
        return map;
    }

    @Override
    public Map<String, Object> checkBizLegality(List<Map<String, Object>> paramList) {
        // Only the legality check runs inside an AlgoContext; updateCalCostRecord below calls its
        // helper without one.
        try (AlgoContext context = Algo.newContext();) {
            return new CalCostPriceServiceHelper().checkBizLegality(paramList);
        }
    }

    @Override
    public void updateCalCostRecord(List<Map<String, Object>> paramList) {
        new CalCostPriceServiceHelper().updateCalCostRecord(paramList);
    }

    @Override
    public Map<String, BigDecimal> getDayAvgPrice(Set<Long> calOrgIds,
            Date calDate, Set<Long> matIds, QFilter dimFilter) {

        log.info("开始获取指定日期加权单价接口,calOrgIds==>{},calDate==>{},matIds==>{},dimFilter==>{}", calOrgIds, calDate, matIds,
                dimFilter);
        // All filtering and averaging is done by the helper built from these four arguments. The
        // filter may narrow the balance dimensions it reads.
        DayAvgPriceHelper helper = new DayAvgPriceHelper(calOrgIds, calDate, matIds, dimFilter);
        Map<String, BigDecimal> calOrgMatAvgPriceMap = helper.getDayAvgPrice();
        log.info("结束获取指定日期加权单价接口calOrgMatAvgPriceMap==>{}", calOrgMatAvgPriceMap);

        return calOrgMatAvgPriceMap;
    }

    /**
     * Returns the id of a cached DataSet of opening balances rather than the rows themselves. It
     * returns null when the cost account or period id is null or zero.
     */
    @Override
    public String getPeriodBeginCostPriceByCache(Long costAccountId, Long periodId, Set<Long> storageorgunitIds,
            Set<Long> materialids, boolean isdetail) {
        log.info("期初加权平均价传入参数costAccountId：" + costAccountId + "periodId:" + periodId + "storageorgunitIds:"
                + storageorgunitIds + "isdetail:" + isdetail);
        if (costAccountId == null || costAccountId == 0 || periodId == null || periodId == 0) {
            return null;
        }

        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period",
                "id,periodyear,periodnumber");
        // Year times 100 plus period number gives one sortable integer, so period 1 of a year
        // compares greater than period 12 of the year before.
        int periodInt = period.getInt("periodyear") * 100 + period.getInt("periodnumber");

        QFilter filter = new QFilter("costaccount", "=", costAccountId);
        // 期初的期初余额汇总
        filter.and("endperiod", ">=", periodInt);
        // Together with the endperiod condition, this keeps balance rows that began before the
        // requested period and are still valid at its start.
        filter.and("period", "<", periodInt);
        // 按库存组织过滤
        if (storageorgunitIds != null && !storageorgunitIds.isEmpty()) {
            filter.and("storageorgunit", "in", storageorgunitIds);
        }

        String entityName = "cal_balance_subentity";
        // calorg is added as a dimension. Cost element and subelement are removed from the set
        // because selectFields adds them under its own aliases, which also leaves them out of the
        // grouping below.
        Set<String> balanceDimSet = new BalanceDimFieldParser().getBalanceFields(false, false);
        balanceDimSet.add("calorg");
        balanceDimSet.remove("costelement");
        balanceDimSet.remove("costsubelement");

        // In the old model the element fields and actual cost come from the entry rows and the
        // quantity from the header. In the new model, cal_bal holds all four as flat fields.
        String selectFields = ",entryentity.costelement as costelement,entryentity.costsubelement as costsubelement,periodendqty as baseqty,entryentity.sub_periodendactualcost as actualcost";
        if (CalBalanceModelHelper.isNewBalance()) {
            entityName = "cal_bal";
            selectFields = ",costelement,costsubelement,baseqty_bal as baseqty,actualcost_bal as actualcost";
        }
        String selects = String.join(",", balanceDimSet) + selectFields;
        // Copied into a local that is never reassigned so the lambda below can capture it.
        String entity = entityName;
        DataSet dataSet = null;
        if (materialids != null && !materialids.isEmpty()) {
            List<Input> inputs = new ArrayList<>(16);
            // Lists.partition splits the materials into lists of this size. For example, 2500 ids
            // with a batch size of 1000 become three OrmInputs of 1000, 1000 and 500, joined into
            // one DataSet.
            int batchSize = CalDbParamServiceHelper.getInteger(CalDbParamConstant.MATERIAL_BATCH_SIZE);
            // 分批构造DataSet
            Lists.partition(Arrays.asList(materialids.toArray(new Long[0])), batchSize).forEach(list -> {
                QFilter partFilter = new QFilter("material", "in", list);
                partFilter.and(filter);
                inputs.add(new OrmInput(this.getClass().getName(), entity, selects, partFilter.toArray()));
            });

            if (inputs.isEmpty()) {
                return null;
            }

            // One DataSet is built over all the batch inputs, so later steps see the batches as
            // one set of rows.
            dataSet = Algo.create(this.getClass().getName()).createDataSet(inputs.toArray(new OrmInput[0]));
        } else {
            dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entity, selects, filter.toArray(),
                    null);
        }
        if (!isdetail) {
            // 不分拆时按维度汇总，数量取最大值
            dataSet = dataSet
                    .groupBy(balanceDimSet.toArray(new String[0]))
                    .max("baseqty")
                    .sum("actualcost").finish();
        }
        // Drops rows whose quantity and actual cost are both zero.
        dataSet = dataSet.where("baseqty <> 0 or actualcost <> 0");

        CacheHint cacheHint = new CacheHint();

        // 构造数据对象，并缓存结果
        cacheHint.setTimeout(
                CalDbParamServiceHelper.getInteger(CalDbParamConstant.COSTPRICE_CACHE_TIMEOUT).intValue(),
                TimeUnit.SECONDS);

        // Callers get only the cache id and must fetch the rows from the cache with it.
        CachedDataSet cache = dataSet.cache(cacheHint);
        String cacheId = cache.getCacheId();
        log.info("期初加权平均价返回cacheId：" + cacheId);
        return cacheId;
    }

}
