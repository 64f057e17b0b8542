/*
 * Turns a period compare choice in a list filter into a book-date range, using the current period
 * kept in the cost system-control records. getQFilter first reads the org and cost-account filter
 * rows and rewrites their field keys to query cal_sysctrlentity for each matching book's current
 * period. Exactly one distinct current period is allowed; more than one throws a business
 * exception. That period, or the one before or after it, then becomes a bookdate between-filter;
 * with no period found, the filter matches nothing.
 */
package kd.fi.cal.formplugin.compare;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.filter.AbstractFilterContantParser;
import kd.bos.entity.filter.FilterContantParserArgs;
import kd.bos.entity.filter.FilterRow;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.cal.common.helper.PeriodHelper;

/**
 * 期间和自定义选择对比项
 * 比如在本期，上期，下期 等对比项
 *
 */
public class CalPeriodCustomComparePlugin extends AbstractFilterContantParser {

    private static final Log log = LogFactory.getLog(CalPeriodCustomComparePlugin.class);

    /**
     * Main entity name of the list being filtered, set at the start of getQFilter; getCalOrgField
     * reads it, so it must be assigned before any org field key is built.
     */
    private String entity;

    @Override
    protected QFilter getQFilter(FilterContantParserArgs args) {

        this.entity = args.getMainEntityType().getName();

        //根据过滤行中的组织和成本账簿收集账簿及其当前期间
        Set<Long> acctIdSet = new HashSet<>(16);
        Set<Long> curPeriodIdSet = new HashSet<>(16);
        collectAcctIdsAndPeriodIds(args, acctIdSet, curPeriodIdSet);

        // Empty when no org or cost-account row matched a system-control record with a current
        // period; the null branch then yields a filter that matches no rows.
        if (curPeriodIdSet.isEmpty()){
            log.info("CalPeriodCustomComparePlugin-期间ids为空");
            return getBookDateFilter(null);
        }

        //当前期间已保证唯一，取其中一个期间和账簿
        Long onePeriodId = curPeriodIdSet.iterator().next();
        Long oneAcctId = acctIdSet.iterator().next();
        DynamicObject periodDyc = getPeriodDyc(args,onePeriodId,oneAcctId);
        log.info("CalPeriodCustomComparePlugin-期间==》{}",periodDyc == null? 0 :periodDyc.getPkValue());
        //重新设置业务日期的值
        QFilter bookDateFilter = getBookDateFilter(periodDyc);
        return bookDateFilter;
    }

    /**
     * Builds one combined filter from the org and cost-account filter rows, queries the current
     * period of every matching book, and fills both sets; throws if the books are in different
     * current periods.
     */
    private void collectAcctIdsAndPeriodIds(FilterContantParserArgs args, Set<Long> acctIdSet, Set<Long> curPeriodIdSet) {
        List<FilterRow> filterRows = args.getFilterRows();
        // A neutral 1=1 start lets each matching row be and-ed in; with no org or account rows the
        // query covers every system-control record.
        QFilter sysCtrlF = QFilter.of("1=1");
        //过滤组装组织和成本账簿的过滤信息
        for (FilterRow filterRow : filterRows){
            // Field names carry a trailing dot in the prefix, so "calorg.id" matches while an
            // unrelated field merely starting with "calorg" does not.
            boolean isOrg = filterRow.getFilterField().getFieldName().startsWith(getCalOrgField());
            boolean isAcct = filterRow.getFilterField().getFieldName().startsWith(getCostAcctField());
            if (!isOrg && !isAcct){
                continue;
            }
            //过滤结果中没有QFilter时，按过滤值构造in条件
            QFilter filter = filterRow.getFilterResult().getQFilter();
            if (filter == null){
                Class<?> propertyType = filterRow.getFilterField().getFieldProp().getPropertyType();
                //:long->Long //text->String
                Object valueToFilter = filterRow.getValue();
                // Filter values arrive as strings; for long fields they are parsed, e.g.
                // ["100","200"] becomes [100L, 200L], and a non-numeric value throws
                // NumberFormatException.
                if ("long".equals(propertyType.getTypeName())){
                    //过滤值为字符串列表，转换为长整型
                    valueToFilter = filterRow.getValue().stream().map(Long::parseLong).collect(Collectors.toList());
                }
                filter = new QFilter(filterRow.getFilterField().getFieldName(),"in",valueToFilter);
            }
            //替换为系统控制中的组织字段
            if (isOrg){
                replaceFieldKey(filter,getCalOrgField(),"org.");
            }else if (isAcct){
                //获取成本账簿
                replaceFieldKey(filter,getCostAcctField(),"entry.costaccount.");
            }
            sysCtrlF.and(filter);
        }
        // Reads the account and current period of each matching book entry; rows whose current
        // period is null are skipped below.
        DataSet sysCtrlDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cal_sysctrlentity","entry.costaccount acctid,entry.currentperiod,entry.currentperiod.begindate,entry.currentperiod.enddate",
                sysCtrlF.toArray(),null);
        try {
            for (Row row : sysCtrlDs){
                Long curPeriodId = row.getLong("entry.currentperiod");
                if (curPeriodId == null){
                    continue;
                }
                acctIdSet.add(row.getLong("acctid"));
                curPeriodIdSet.add(curPeriodId);
            }
        } finally {
            // Closed in finally so the dataset is released even if reading a row fails.
            sysCtrlDs.close();
        }
        if (curPeriodIdSet.size() > 1){
            String msg = ResManager.loadKDString("所选组织的账簿当前期间不一致，不支持按期间查询数据，请选择日期范围进行查询或者只查询当前期间一致的账簿。",
                    "CalPeriodCustomComparePlugin_0", "fi-cal-formplugin");
            throw new KDBizException(msg);
        }
    }

    /**
     * Rewrites the filter's field keys in place, e.g. "calorg.id" becomes "org.id" and
     * "costaccount.number" becomes "entry.costaccount.number".
     */
    private void replaceFieldKey(QFilter filter, String srcField, String tgtField) {
        //替换本层的属性key值
        String replaceField = filter.getProperty().replace(srcField, tgtField);
        filter.__setProperty(replaceField);
        //替换and和or下的所有属性值
        List<QFilter.QFilterNest> nests = filter.getNests(true);
        for (QFilter.QFilterNest nest : nests){
            QFilter curFilter = nest.getFilter();
            int index = curFilter.getProperty().indexOf(".");
            String curReplaceField = curFilter.getProperty().replace(srcField, tgtField);
            // A nested property without a dot gets the target prefix minus its trailing dot, so
            // "calorg" becomes "org" rather than keeping its old name.
            if (index < 0){
                curReplaceField = tgtField.substring(0,tgtField.length()-1);
            }
            curFilter.__setProperty(curReplaceField);
        }
    }

    /**
     * Picks the period for the row's compare type: previous or next relative to the current period
     * id, or the account's current period; any other compare type returns null.
     */
    private DynamicObject getPeriodDyc(FilterContantParserArgs args,Long onePeriodId,Long oneAcctId) {
        DynamicObject periodDyc = null;
        // A zero period id is treated as no period and gives null, which leads to the
        // match-nothing date filter.
        if (onePeriodId.equals(0L)){
            return periodDyc;
        }
        FilterRow curFilterRow = args.getFilterRow();
        boolean isPrePeriod = "1889913855992588288".equals(curFilterRow.getCompareType().getId());
        boolean isCurPeriod = "1889914094103231488".equals(curFilterRow.getCompareType().getId());
        boolean isNextPeriod = "1889913486189198336".equals(curFilterRow.getCompareType().getId());
        if (isPrePeriod){
            periodDyc = PeriodHelper.getPreviousPeriod(onePeriodId);
        }else if (isCurPeriod){
            periodDyc = PeriodHelper.getCurrentPeriod(oneAcctId);
        }else if (isNextPeriod){
            periodDyc = PeriodHelper.getNextPeriod(onePeriodId);
        }
        return periodDyc;
    }

    private QFilter getBookDateFilter(DynamicObject periodDyc) {
        String bookDateField = "bookdate";
        QFilter bookDateFilter = null;
        // No date is both after and before the same instant, so this filter deliberately returns
        // no rows.
        if (periodDyc == null){
            Date now = TimeServiceHelper.now();
            bookDateFilter = new QFilter(bookDateField,">",now);
            bookDateFilter.and(new QFilter(bookDateField,"<",now));
        }else {
            Date beginDate = periodDyc.getDate("begindate");
            Date endDate = periodDyc.getDate("enddate");
            // Both ends are inclusive, covering the period from its begin date through its end
            // date.
            bookDateFilter = new QFilter(bookDateField,">=",beginDate);
            bookDateFilter.and(new QFilter(bookDateField,"<=",endDate));
        }
        return bookDateFilter;
    }

    @Override
    protected String getScriptFilter(FilterContantParserArgs filterContantParserArgs) {
        return null;
    }

    private String getCostAcctField() {
        String costAcctField = "costaccount.";
        return costAcctField;
    }

    /**
     * Price adjustment bills cal_price_provbill and cal_price_revbill name their org field "org."
     * instead of "calorg.".
     */
    private String getCalOrgField() {
        String calOrgField = "calorg.";
        boolean isFieldNameOrg = "cal_price_provbill".equals(this.entity) || "cal_price_revbill".equals(this.entity);
        if (isFieldNameOrg){
            calOrgField = "org.";
        }
        return calOrgField;
    }
}
