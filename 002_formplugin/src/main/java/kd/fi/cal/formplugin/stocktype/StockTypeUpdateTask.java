/*
 * Recomputes the stock type stored on cost-accounting bill entries and balance rows from the group
 * in material accounting info, and writes back only the values that changed. execute loads the
 * task parameters into instance fields, then runs doTask once per selected entity. doTask loads
 * the entity's rows, joins them with material accounting info and collects {group, id} pairs
 * wherever the group differs from the stored stock type. Material info is queried once per
 * pageOpTime and org and kept as a cached dataset in the "cal" app cache, so other tasks with the
 * same pageOpTime can reuse it. saveToDB runs the entity's update SQL in batches under a sharding
 * hint built from the same account, date and period parameters, and the total changed count or the
 * error stack goes to the batch message.
 */
package kd.fi.cal.formplugin.stocktype;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.common.util.DateUtils;
import kd.fi.cal.formplugin.domain.MulTaskCache;

/**
 * All fields below are set by initParams at the start of execute and read by every later step.
 * needHandleEntitys and allOwners are only ever appended to.
 */
public class StockTypeUpdateTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(StockTypeUpdateTask.class);
    /**
     * Entities processed when no entity list is passed; for an explicit list it also acts as the
     * filter for accepted ids. The balance entity is not here: initParams adds cal_bal or
     * cal_balance depending on the balance model.
     */
    private static final List allEntityIds = Arrays.asList(
            "cal_costrecord_subentity", "cal_costadjust_subentity", "cal_costdiffgroupbill",
            "cal_initbill", "cal_price_provbill", "cal_price_revbill",
            "cal_standcost_bal", "cal_stdcostdiffbill");
    /**
     * Maps cache keys built from pageOpTime and an optional org id to the ids of cached
     * material-info datasets.
     */
    private IAppCache CACHE = AppCache.get("cal");
    private String pageOpTime = null;
    private Long costAccountId = null;
    private Long calorg = null;
    /**
     * Period numbers are used only for the balance entities; when both are set, periodEq wins over
     * periodLa in the filters and sharding hints.
     */
    private Integer periodEq = null;
    private Integer periodLa = null;
    private Date begindate = null;
    private Date enddate = null;
    /**
     * When set, only cost records are processed, limited to initial bills whose period is at or
     * after this period.
     */
    private Long curPeriod = null;
    private Long periodIdEq = null;
    private Long periodIdLa = null;
    /**
     * Null or empty means no material restriction in any query.
     */
    private Set<Object> materialIds = null;
    private List<String> needHandleEntitys = new ArrayList<>(4);
    private Set<Long> allOwners = new HashSet<>(4);
    /**
     * Chooses between the single inner-join path and the staged left-join path in doTask.
     */
    private boolean sameCalorgOwner = true;
    /**
     * Per-entity update parameters in the order {new stock type id, row id}, cleared at the start
     * of each doTask.
     */
    private Map<String, List<Object[]>> entity2DBParams = new HashMap<>(4);
    private int updateSize = 0;

    /**
     * BATCHSTR labels this batch in the message written to the shared MulTaskCache for pageOpTime.
     */
    public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
        String batchStr = (String) paramMap.get("BATCHSTR");
        pageOpTime = (String) paramMap.get("pageOpTime");
        MulTaskCache recalCache = new MulTaskCache(pageOpTime);
        initParams(paramMap);
        try {
            int entryCount = 0;
            for (String entityId : needHandleEntitys) {
                entryCount += doTask(entityId);
            }
            // For a batch "B1" with 12 changed rows the message is "B1-sucess-entryCount[12]".
            recalCache.setBatchMsg(batchStr, batchStr + String.format("-sucess-entryCount[%s]", entryCount));
        } catch (Throwable e) {
            // The failure is recorded with its stack trace and then rethrown, so the scheduler
            // still sees the task fail.
            recalCache.setBatchMsg(batchStr, batchStr + "-error：\r\n" + ExceptionUtils.getExceptionStackTraceMessage(new Exception(e)));
            throw e;
        }

    }

    /**
     * Returns the number of rows whose stock type was rewritten for this entity. updateSize and
     * the parameter map are reset first because they are shared across entities.
     */
    private int doTask(String entityId) {
        updateSize = 0;
        entity2DBParams.clear();
        DataSet billDS = getBillDS(entityId);
        // getBillFilters returns null for entities that the current parameters exclude, so such
        // entities count as zero.
        if (billDS == null) {
            return 0;
        }
        // With one owner equal to calorg, both public info (ctrlstrategy 5) and calorg-created
        // info (ctrlstrategy 7) apply to every row, so one inner join is enough; rows with no info
        // drop out and stay unchanged.
        if (sameCalorgOwner) {
            DataSet publicInfos = getMaterialCalInfoFromCache(null);
            DataSet privateInfos = getMaterialCalInfoFromCache(calorg);
            DataSet allMatCalInfos = publicInfos.union(privateInfos);
            DataSet resultDS = billDS.join(allMatCalInfos, JoinType.INNER).on("material", "masterid")
                    .select(new String[]{"id", "oristocktype"}, new String[]{"group"}).finish();
            collectDBParams(entityId, resultDS);
        } else {
            // Otherwise the lookup is staged by precedence: public info first, then info created
            // by the row's owner, then info created by calorg. Each stage only sees the rows left
            // without a group by the stage before.
            DataSet publicInfos = getMaterialCalInfoFromCache(null);
            DataSet resultDS = billDS.join(publicInfos, JoinType.LEFT).on("material", "masterid")
                    .select(new String[]{"id", "calorg", "owner", "material", "oristocktype"}, new String[]{"group"}).finish();
            // The first part, rows that found a group, is collected now; the second part, rows
            // still without one, goes on to the next join.
            DataSet[] resultDSs = resultDS.splitByFilter(new String[]{"group <> null"}, true);
            collectDBParams(entityId, resultDSs[0]);

            DataSet privateInfos = null;
            // Unions the owner-created info for all owners of the cost account; joining on owner =
            // createorg then picks the info of each row's own owner.
            for (Long owner : allOwners) {
                DataSet infos = getMaterialCalInfoFromCache(owner);
                if (privateInfos == null) {
                    privateInfos = infos;
                    continue;
                }
                privateInfos = privateInfos.union(infos);
            }
            // When the account has no owners, rows without public info are left as they are.
            if (privateInfos != null) {
                resultDS = resultDSs[1].join(privateInfos, JoinType.LEFT).on("owner", "createorg")
                        .on("material", "masterid").select(new String[]{"id", "calorg", "owner", "material", "oristocktype"}, new String[]{"group"}).finish();
                resultDSs = resultDS.splitByFilter(new String[]{"group <> null"}, true);
                collectDBParams(entityId, resultDSs[0]);
                // Last fallback is info created by calorg. Rows unmatched here keep a null group,
                // which collectDBParams skips.
                privateInfos = getMaterialCalInfoFromCache(calorg);
                resultDS = resultDSs[1].join(privateInfos, JoinType.LEFT).on("calorg", "createorg")
                        .on("material", "masterid").select(new String[]{"id", "calorg", "owner", "material", "oristocktype"}, new String[]{"group"}).finish();
                collectDBParams(entityId, resultDS);
            }
        }
        // Writes happen once per entity, after all join stages have added their parameters.
        saveToDB();
        return updateSize;
    }

    private void saveToDB() {
        for (Map.Entry<String, List<Object[]>> entry : entity2DBParams.entrySet()) {
            String entity = entry.getKey();
            List<Object[]> params = entry.getValue();
            // try-with-resources closes the hint after the entity's batches. The hint is set
            // before executeBatch so the updates run under the account, date or period conditions.
            try (ShardingHintContext ctx = getShardingHintContext(entity)) {
                if (null != ctx) {
                    ctx.set();
                }
                // Batches of 5000: for example 12,000 parameter rows run as three batches of 5000,
                // 5000 and 2000.
                Lists.partition(params, 5000).forEach(list -> {
                    DB.executeBatch(CommonUtils.getCalDBRouteKey(), getDBUpdateSql(entity), list);
                });
            }
        }
    }

    /**
     * Placeholders are the new stock type id and then the row id, matching Object[]{group, id}.
     * Entry tables are keyed by fentryid and header-level tables by fid.
     */
    private String getDBUpdateSql(String entity) {
        switch (entity) {
            case "cal_costrecord_subentity":
                return "update t_cal_calcostrecordentry set fstocktypeid = ? where fentryid = ?";
            case "cal_costadjust_subentity":
                return "update t_cal_costadjustbillentry set fstocktypeid = ? where fentryid = ?";
            case "cal_stdcostdiffbill":
                return "update t_cal_stdcostdiffentry set fstocktypeid = ? where fentryid = ?";
            case "cal_initbill":
                return "update t_cal_initbillentry set fstocktypeid = ? where fentryid = ?";
            case "cal_price_provbill":
                return "update t_cal_price_proventry set fstocktypeid = ? where fentryid = ?";
            case "cal_price_revbill":
                return "update t_cal_pricerevbillentry set fstocktypeid = ? where fentryid = ?";
            case "cal_costdiffgroupbill":
                return "update t_cal_diffgroupbill set fstocktypeid = ? where fid = ?";
            case "cal_standcost_bal":
                return "update t_cal_standcost_bal set fstocktypeid = ? where fid = ?";
            case "cal_bal":
                return "update t_cal_bal set fstocktypeid = ? where fid = ?";
            case "cal_balance":
                return "update t_cal_balance set fstocktypeid = ? where fid = ?";
        }
        return null;
    }

    /**
     * Two condition lists are built because the header tables name the account column either
     * fcostaccountid or fcostaccount. Entities without a case get null, and saveToDB then runs
     * without a hint.
     */
    private ShardingHintContext getShardingHintContext(String entity) {
        List<ShardingHintContext.ShardingHintCondition> costaccountidFilter = new ArrayList<>(8);
        List<ShardingHintContext.ShardingHintCondition> costaccountFilter = new ArrayList<>(8);
        costaccountidFilter.add(new ShardingHintContext.ShardingHintCondition("fcostaccountid", FilterType.eq, costAccountId));
        costaccountFilter.add(new ShardingHintContext.ShardingHintCondition("fcostaccount", FilterType.eq, costAccountId));
        if (begindate != null) {
            costaccountidFilter.add(new ShardingHintContext.ShardingHintCondition("fbookdate", FilterType.ge, begindate));
            costaccountFilter.add(new ShardingHintContext.ShardingHintCondition("fbookdate", FilterType.ge, begindate));
        }
        if (enddate != null) {
            costaccountidFilter.add(new ShardingHintContext.ShardingHintCondition("fbookdate", FilterType.le, enddate));
            costaccountFilter.add(new ShardingHintContext.ShardingHintCondition("fbookdate", FilterType.le, enddate));
        }
        switch (entity) {
            case "cal_costrecord_subentity":
                return ShardingHintContext.create("t_cal_calcostrecord",
                        costaccountidFilter.toArray(new ShardingHintContext.ShardingHintCondition[0]));
            case "cal_costadjust_subentity":
                return ShardingHintContext.create("t_cal_costadjustbill",
                        costaccountFilter.toArray(new ShardingHintContext.ShardingHintCondition[0]));
            case "cal_stdcostdiffbill":
                return ShardingHintContext.create("t_cal_stdcostdiff",
                        costaccountFilter.toArray(new ShardingHintContext.ShardingHintCondition[0]));
            case "cal_initbill":
                return ShardingHintContext.create("t_cal_initbill",
                        costaccountidFilter.toArray(new ShardingHintContext.ShardingHintCondition[0]));
            case "cal_price_provbill":
                return ShardingHintContext.create("t_cal_price_provbill",
                        costaccountidFilter.toArray(new ShardingHintContext.ShardingHintCondition[0]));
            case "cal_price_revbill":
                return ShardingHintContext.create("t_cal_price_revbill",
                        costaccountidFilter.toArray(new ShardingHintContext.ShardingHintCondition[0]));
            case "cal_costdiffgroupbill":
                return ShardingHintContext.create("t_cal_diffgroupbill",
                        costaccountidFilter.toArray(new ShardingHintContext.ShardingHintCondition[0]));
            // Balance tables use period conditions instead of book dates: equal to periodEq if
            // given, otherwise greater than periodLa, as in getBillFilters.
            case "cal_standcost_bal":
                if (periodEq != null) {
                    return ShardingHintContext.create("t_cal_standcost_bal",
                            new ShardingHintContext.ShardingHintCondition[]{
                                    new ShardingHintContext.ShardingHintCondition("fcostaccountid", FilterType.eq, costAccountId),
                                    new ShardingHintContext.ShardingHintCondition("fperiod", FilterType.eq, periodEq)});
                }
                return ShardingHintContext.create("t_cal_standcost_bal",
                        new ShardingHintContext.ShardingHintCondition[]{
                                new ShardingHintContext.ShardingHintCondition("fcostaccountid", FilterType.eq, costAccountId),
                                new ShardingHintContext.ShardingHintCondition("fperiod", FilterType.gt, periodLa)});
            case "cal_bal":
                if (periodEq != null) {
                    return ShardingHintContext.create("t_cal_bal",
                            new ShardingHintContext.ShardingHintCondition[]{
                                    new ShardingHintContext.ShardingHintCondition("fcostaccountid", FilterType.eq, costAccountId),
                                    new ShardingHintContext.ShardingHintCondition("fperiod", FilterType.eq, periodEq)});
                }
                return ShardingHintContext.create("t_cal_bal",
                        new ShardingHintContext.ShardingHintCondition[]{
                                new ShardingHintContext.ShardingHintCondition("fcostaccountid", FilterType.eq, costAccountId),
                                new ShardingHintContext.ShardingHintCondition("fperiod", FilterType.gt, periodLa)});
            case "cal_balance":
                if (periodEq != null) {
                    return ShardingHintContext.create("t_cal_balance",
                            new ShardingHintContext.ShardingHintCondition[]{
                                    new ShardingHintContext.ShardingHintCondition("fcostaccountid", FilterType.eq, costAccountId),
                                    new ShardingHintContext.ShardingHintCondition("fperiod", FilterType.eq, periodEq)});
                }
                return ShardingHintContext.create("t_cal_balance",
                        new ShardingHintContext.ShardingHintCondition[]{
                                new ShardingHintContext.ShardingHintCondition("fcostaccountid", FilterType.eq, costAccountId),
                                new ShardingHintContext.ShardingHintCondition("fperiod", FilterType.gt, periodLa)});
        }
        return null;
    }

    /**
     * Keeps only rows with a group that differs from the stored type. For example group 100 with
     * oristocktype 200 adds {100, id} and increments updateSize, while group 100 with oristocktype
     * 100 is skipped.
     */
    private void collectDBParams(String entity, DataSet resultDS) {
        List<Object[]> params = new ArrayList<>(4);
        for (Row row : resultDS) {
            Long id = row.getLong("id");
            Long oristocktype = row.getLong("oristocktype");
            Long group = row.getLong("group");
            // A null group means no info matched in a left join, so the row is not touched.
            if (null != group && group.compareTo(oristocktype) != 0) {
                updateSize++;
                params.add(new Object[]{group, id});
            }
        }
        if (!params.isEmpty()) {
            // Appends rather than replaces, because several join stages in doTask feed the same
            // entity.
            entity2DBParams.computeIfAbsent(entity, k -> new ArrayList<>(4)).addAll(params);
        }
    }

    /**
     * Returns null when getBillFilters excludes the entity. Otherwise it builds one dataset from
     * all filter slices.
     */
    private DataSet getBillDS(String entityId) {
        List<QFilter> filters = getBillFilters(entityId);
        logger.info("存货类别重取查询" + entityId + "条件：" + filters);
        if (filters == null) {
            return null;
        }
        String selectFields = getBillSelectFields(entityId);
        List<Input> inputs = new ArrayList<>(4);
        for (QFilter filter : filters) {
            // One OrmInput per filter, so each book-date slice from getBillFilters is queried
            // separately and then read into the single dataset.
            inputs.add(new OrmInput(this.getClass().getName(), entityId, selectFields, new QFilter[]{filter}));
        }
        DataSet billDataSet = Algo.create(this.getClass().getName())
                .createDataSet(inputs.toArray(new Input[0]));
        return billDataSet;
    }

    /**
     * The aliases give every entity the same columns (calorg, owner, id, material, oristocktype),
     * which doTask joins on and selects. Price bills take calorg from their org field.
     */
    private String getBillSelectFields(String entityId) {
        switch (entityId) {
            case "cal_costrecord_subentity":
                return "calorg,entry.owner as owner,entry.id as id,entry.material as material,entry.stocktype as oristocktype";
            case "cal_costadjust_subentity":
            case "cal_stdcostdiffbill":
            case "cal_initbill":
                return "calorg,entryentity.owner as owner,entryentity.id as id,entryentity.material as material,entryentity.stocktype as oristocktype";
            case "cal_price_provbill":
            case "cal_price_revbill":
                return "org as calorg,entry.owner as owner,entry.id as id,entry.material as material,entry.stocktype as oristocktype";
            case "cal_costdiffgroupbill":
            case "cal_standcost_bal":
            case "cal_bal":
            case "cal_balance":
                return "id,calorg,owner,material,stocktype as oristocktype";
        }
        return null;
    }

    /**
     * Returns null to skip the entity under the current parameters, otherwise one or more filters
     * that getBillDS turns into separate inputs.
     */
    private List<QFilter> getBillFilters(String entityId) {
        if ("cal_balance".equals(entityId) || "cal_bal".equals(entityId)
                || "cal_standcost_bal".equals(entityId)) {
            // Balance rows are only processed with a period bound; with neither periodEq nor
            // periodLa the entity is skipped.
            if (periodEq == null && periodLa == null) {
                return null;
            }
            QFilter filter = new QFilter("costaccount", "=", costAccountId);
            if (periodEq != null) {
                filter.and("period", "=", periodEq);
            } else if (periodLa != null) {
                filter.and("period", ">", periodLa);
            }
            if (materialIds != null && !materialIds.isEmpty()) {
                filter.and("material", "in", materialIds);
            }
            return Collections.singletonList(filter);
        } else if ("cal_costdiffgroupbill".equals(entityId)) {
            if (periodIdEq == null && periodIdLa == null) {
                return null;
            }
            QFilter filter = new QFilter("costaccount", "=", costAccountId);
            if (periodIdEq != null) {
                filter.and("period", "=", periodIdEq);
            } else if (periodIdLa != null) {
                filter.and("period", ">", periodIdLa);
            }
            return Collections.singletonList(filter);
        } else if (curPeriod != null && !"cal_costrecord_subentity".equals(entityId)) {
            return null;
        } else if (begindate != null && "cal_initbill".equals(entityId)) {
            return null;
        } else {
            QFilter filter = new QFilter("costaccount", "=", costAccountId);
            if (curPeriod != null && "cal_costrecord_subentity".equals(entityId)) {
                filter.and("period", ">=", curPeriod);
                filter.and("isinitbill", "=", Boolean.TRUE);
            }
            if (materialIds != null && !materialIds.isEmpty()) {
                filter.and(getBillEntryKey(entityId) + ".material", "in", materialIds);
            }
            if (begindate != null && enddate != null) {
                // With both dates, DateUtils splits the range into several bookdate filters, and
                // each is combined with the account, period and material conditions.
                List<QFilter> bookdateFilters = DateUtils.getDateSplitFilters(begindate, enddate, "bookdate");
                for (QFilter bookdateFilter : bookdateFilters) {
                    bookdateFilter.and(filter);
                }
                return bookdateFilters;
            } else if (begindate != null) {
                filter.and("bookdate", ">=", begindate);
            }
            if (enddate != null) {
                filter.and("bookdate", "<=", enddate);
            }
            return Collections.singletonList(filter);
        }
    }

    /**
     * Gives the entry-entity key used to prefix entry fields in filters. Unlisted entities default
     * to "entry", and both cal_costadjustbill and its subentity map to "entryentity".
     */
    public static String getBillEntryKey(String entity) {
        if ("cal_costadjust_subentity".equals(entity) || "cal_costadjustbill".equals(entity)
                || "cal_stdcostdiffbill".equals(entity) || "cal_initbill".equals(entity)) {
            return "entryentity";
        } else if ("cal_bal".equals(entity) || "cal_balance".equals(entity)
                || "cal_costdiffgroupbill".equals(entity)) {
            return "";
        } else {
            return "entry";
        }
    }

    /**
     * A null org returns public info (ctrlstrategy 5); otherwise it returns info created by that
     * org (ctrlstrategy 7). With pageOpTime "p1" and org 10 the key is "p1#matcalinfo#10"; for
     * public info it ends at "#matcalinfo#".
     */
    private DataSet getMaterialCalInfoFromCache(Long calorg) {
        String cachekey = pageOpTime + "#matcalinfo#";
        if (calorg != null) {
            cachekey += calorg;
        }
        String cacheId = CACHE.get(cachekey, String.class);
        DataSet infoDS = null;
        // If the cache id is missing or the cached dataset cannot be restored, the exception is
        // logged and infoDS stays null, which triggers a fresh query below.
        try {
            infoDS = Algo.getCacheDataSet(cacheId).toDataSet(Algo.create(this.getClass().getName()), false);
        } catch (Exception e) {
            logger.error(e);
        }
        if (infoDS == null) {
            //no cache
            QFilter filter = new QFilter("status", "=", "C");
            if (calorg != null) {
                filter.and("ctrlstrategy", "=", "7");
                filter.and("createorg", "=", calorg);
            } else {
                filter.and("ctrlstrategy", "=", "5");
            }
            // The material filter is always built but only applied when material ids were passed.
            QFilter materialFilter = new QFilter("masterid", "in", materialIds);
            if (materialIds != null && !materialIds.isEmpty()) {
                infoDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_materialcalinfo",
                        "createorg,masterid,ctrlstrategy,group", new QFilter[]{filter, materialFilter}, null);
            } else {
                infoDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_materialcalinfo",
                        "createorg,masterid,ctrlstrategy,group", new QFilter[]{filter}, null);
            }
            CacheHint cacheHint = new CacheHint();
            // The cache lifetime in seconds comes from a cost-accounting database parameter.
            cacheHint.setTimeout(CalDbParamServiceHelper.getInteger(CalDbParamConstant.STOCKTYPE_CACHE_TIMEOUT), TimeUnit.SECONDS);
            CachedDataSet cache = infoDS.cache(cacheHint);
            cacheId = cache.getCacheId();
            CACHE.put(cachekey, cacheId);
            // The caller gets a dataset read back from the cache, the same way as on a cache hit.
            infoDS = Algo.getCacheDataSet(cacheId).toDataSet(Algo.create(this.getClass().getName()), false);
        }
        return infoDS;
    }

    private void initParams(Map<String, Object> paramMap) {
        // Goes through toString, so calorg may arrive as a number or as a string.
        calorg = Long.parseLong(paramMap.get("calorg").toString());
        costAccountId = (Long) paramMap.get("costAccountId");
        periodEq = (Integer) paramMap.get("periodEq");
        periodLa = (Integer) paramMap.get("periodLa");
        String begindate = (String) paramMap.get("begindate");
        // Dates arrive as strings of epoch milliseconds, and period ids as numeric strings; absent
        // keys leave the fields null.
        this.begindate = begindate == null ? null : new Date(Long.parseLong(begindate));
        String enddate = (String) paramMap.get("enddate");
        this.enddate = enddate == null ? null : new Date(Long.parseLong(enddate));
        String curPeriod = (String) paramMap.get("curPeriod");
        this.curPeriod = curPeriod == null ? null : Long.valueOf(Long.parseLong(curPeriod));
        String periodIdEq = (String) paramMap.get("periodIdEq");
        this.periodIdEq = periodIdEq == null ? null : Long.valueOf(Long.parseLong(periodIdEq));
        String periodIdLa = (String) paramMap.get("periodIdLa");
        this.periodIdLa = periodIdLa == null ? null : Long.valueOf(Long.parseLong(periodIdLa));
        Object materialIdsValue = paramMap.get("materialIds");
        // A JSON array, as produced when parameters were serialized, is copied into a set with
        // each element cast to Long; any other value is used as a set directly.
        if (materialIdsValue instanceof JSONArray) {
            JSONArray materialIdArr = (JSONArray) materialIdsValue;
            this.materialIds = new HashSet<>(4);
            for (Object id : materialIdArr) {
                this.materialIds.add((Long) id);
            }
        } else {
            this.materialIds = (Set<Object>) materialIdsValue;
        }
        Set<String> entityIds = null;
        Object entityIdsValue = paramMap.get("entityIds");
        if (entityIdsValue instanceof JSONArray) {
            JSONArray entityIdArr = (JSONArray) entityIdsValue;
            entityIds = new HashSet<>(4);
            for (Object o : entityIdArr) {
                entityIds.add((String) o);
            }
        } else {
            entityIds = (Set<String>) entityIdsValue;
        }

        // Without an entity list, all eight default entities run plus the balance entity of the
        // current balance model.
        if (entityIds == null || entityIds.isEmpty()) {
            this.needHandleEntitys.addAll(allEntityIds);
            if (CalBalanceModelHelper.isNewBalance()) {
                this.needHandleEntitys.add("cal_bal");
            } else {
                this.needHandleEntitys.add("cal_balance");
            }
        } else {
            for (String entityId : entityIds) {
                // Either balance name maps to the entity of the balance model in use.
                if (entityId.equals("cal_balance") || entityId.equals("cal_bal")) {
                    if (CalBalanceModelHelper.isNewBalance()) {
                        this.needHandleEntitys.add("cal_bal");
                    } else {
                        this.needHandleEntitys.add("cal_balance");
                    }
                } else if (entityId.equals("cal_costadjustbill")) {
                    this.needHandleEntitys.add("cal_costadjust_subentity");
                } else if (allEntityIds.contains(entityId)) {
                    this.needHandleEntitys.add(entityId);
                }
            }
        }
        Long[] owners = AccountingSysHelper.getOwners(costAccountId);
        for (Long owner : owners) {
            this.allOwners.add(owner);
        }
        // For example owners {10} with calorg 10 gives true, while {10, 20} or {20} gives false.
        sameCalorgOwner = allOwners.size() == 1 && allOwners.contains(calorg);
    }
}
