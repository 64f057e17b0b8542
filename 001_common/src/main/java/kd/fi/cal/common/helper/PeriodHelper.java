package kd.fi.cal.common.helper;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.util.DateUtils;

/**
 * 会计期间（bd_period）查询。成本账簿的当前期间取自系统控制（cal_sysctrlentity）分录的
 * currentperiod，期间先后按 periodyear*100+periodnumber 比较，相邻期间限于同一期间类型。
 */
public class PeriodHelper {

    private static final String PERIOD_FIELDS = "id,number,name,periodyear,periodnumber,begindate,enddate,periodtype";

    /**
     * The current period of the cost account, or null when the account has none, i.e. it has not
     * finished initialization.
     */
    public static DynamicObject getCurrentPeriod(Long costAccountId) {
        return getCurrentPeriods(Collections.singleton(costAccountId)).get(costAccountId);
    }

    /**
     * Cost account id to its current period. Accounts without a current period have no entry.
     */
    public static Map<Long, DynamicObject> getCurrentPeriods(Set<Long> costAccountIds) {
        Map<Long, DynamicObject> result = new HashMap<>(costAccountIds.size());
        Map<Long, Long> acctPeriodIdMap = new HashMap<>(costAccountIds.size());
        QFilter filter = new QFilter("entry.costaccount", "in", costAccountIds);
        try (DataSet sysCtrlDs = QueryServiceHelper.queryDataSet(PeriodHelper.class.getName(), "cal_sysctrlentity",
                "entry.costaccount as costaccount,entry.currentperiod as currentperiod", filter.toArray(), null)) {
            for (Row row : sysCtrlDs) {
                Long costAccountId = row.getLong("costaccount");
                Long periodId = row.getLong("currentperiod");
                if (periodId != null && periodId != 0L && costAccountIds.contains(costAccountId)) {
                    acctPeriodIdMap.put(costAccountId, periodId);
                }
            }
        }
        if (acctPeriodIdMap.isEmpty()) {
            return result;
        }
        Map<Long, DynamicObject> periodMap = new HashMap<>(acctPeriodIdMap.size());
        QFilter periodFilter = new QFilter("id", "in", new HashSet<>(acctPeriodIdMap.values()));
        for (DynamicObject period : BusinessDataServiceHelper.load("bd_period", PERIOD_FIELDS, periodFilter.toArray())) {
            periodMap.put(period.getLong("id"), period);
        }
        for (Map.Entry<Long, Long> acctPeriodId : acctPeriodIdMap.entrySet()) {
            DynamicObject period = periodMap.get(acctPeriodId.getValue());
            if (period != null) {
                result.put(acctPeriodId.getKey(), period);
            }
        }
        return result;
    }

    /**
     * 系统控制中各成本账簿的当前期间，同 getCurrentPeriods
     */
    public static Map<Long, DynamicObject> getSysPeriods(Set<Long> costAccountIds) {
        return getCurrentPeriods(costAccountIds);
    }

    /**
     * -1 when p1 is earlier than p2, 0 when both are the same year and period, 1 when p1 is later.
     */
    public static int compare2period(DynamicObject p1, DynamicObject p2) {
        return Integer.compare(getPeriodKey(p1), getPeriodKey(p2));
    }

    /**
     * The period just before, of the same period type, or null when there is none.
     */
    public static DynamicObject getPreviousPeriod(Long periodId) {
        return getAdjacentPeriod(periodId, false);
    }

    /**
     * The period just after, of the same period type, or null when there is none.
     */
    public static DynamicObject getNextPeriod(Long periodId) {
        return getAdjacentPeriod(periodId, true);
    }

    /**
     * The period of the cost account's period type (its accounting policy's) that contains the
     * date's day, or null.
     */
    public static DynamicObject getPeriodByDate(Date date, Long costAccountId) {
        DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount",
                "id,calpolicy.periodtype as periodtype", new QFilter("id", "=", costAccountId).toArray());
        if (costAccount == null) {
            return null;
        }
        QFilter filter = new QFilter("periodtype", "=", costAccount.getLong("periodtype"));
        filter.and("begindate", "<=", date);
        filter.and("enddate", ">=", DateUtils.getDayStartTime(date));
        DynamicObject[] periods = BusinessDataServiceHelper.load("bd_period", PERIOD_FIELDS, filter.toArray());
        return periods.length == 0 ? null : periods[0];
    }

    /**
     * Filter on bd_period for the periods that may still be chosen for the cost account: its
     * current period and the later ones of the same period type. Null without an account or a
     * current period.
     */
    public static QFilter getCostAccountNextPeriodQf(DynamicObject costAccount) {
        if (costAccount == null) {
            return null;
        }
        DynamicObject currentPeriod = getCurrentPeriod(costAccount.getLong("id"));
        if (currentPeriod == null) {
            return null;
        }
        QFilter filter = new QFilter("periodtype", "=", currentPeriod.getLong("periodtype"));
        filter.and(QFilter.of("periodyear*100+periodnumber >= ?", getPeriodKey(currentPeriod)));
        return filter;
    }

    /**
     * End date of the cost account's current period, or null when it has none.
     */
    public static Date getCurrentPeriodenddate(long costAccountId) {
        DynamicObject currentPeriod = getCurrentPeriod(costAccountId);
        return currentPeriod == null ? null : currentPeriod.getDate("enddate");
    }

    private static DynamicObject getAdjacentPeriod(Long periodId, boolean next) {
        DynamicObject period = BusinessDataServiceHelper.loadSingle(periodId, "bd_period", PERIOD_FIELDS);
        if (period == null) {
            return null;
        }
        int periodKey = getPeriodKey(period);
        DynamicObjectCollection periods = QueryServiceHelper.query("bd_period", "id,periodyear,periodnumber",
                new QFilter("periodtype", "=", period.getLong("periodtype")).toArray());
        Long adjacentId = null;
        int adjacentKey = 0;
        for (DynamicObject candidate : periods) {
            int key = getPeriodKey(candidate);
            boolean isCandidate = next ? key > periodKey : key < periodKey;
            boolean isCloser = adjacentId == null || (next ? key < adjacentKey : key > adjacentKey);
            if (isCandidate && isCloser) {
                adjacentId = candidate.getLong("id");
                adjacentKey = key;
            }
        }
        return adjacentId == null ? null : BusinessDataServiceHelper.loadSingle(adjacentId, "bd_period", PERIOD_FIELDS);
    }

    private static int getPeriodKey(DynamicObject period) {
        return period.getInt("periodyear") * 100 + period.getInt("periodnumber");
    }
}
