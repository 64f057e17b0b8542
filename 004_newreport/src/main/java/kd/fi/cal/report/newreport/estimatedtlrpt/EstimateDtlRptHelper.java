/*
 * Builds the QFilters over cost records for the blocks of the estimate detail report, and adds the
 * columns the report needs. A caller starts from getBaseFilter and passes its result to one block
 * method, which appends period, write-off period, init and quantity conditions to that same
 * filter. Period conditions become sets of bd_period ids, found by comparing year*100+number with
 * the parameter's start and end. Because the block methods change the filter they receive, each
 * block needs its own base filter; reusing one would stack the conditions of several blocks.
 */
package kd.fi.cal.report.newreport.estimatedtlrpt;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;

/**
 * 暂估明细表取数条件与显示列。
 * 各区块条件取核算成本记录：period为记账期间，writeoffperiod为核销期间，isinitbill标识初始化记录，
 * entry.baseqty为基本数量。期间按 年*100+期间号 与参数的开始、结束期间比较。
 * 除基础条件外，各方法都在传入的条件上追加并返回它。
 */
public class EstimateDtlRptHelper {

    /**
     * 所有区块的基础过滤条件：所选成本账簿，销售（出库、退货）或采购业务对象的单据，可只取已审核的记录。
     */
    public static QFilter getBaseFilter(EstimateDtlRptParam rptParam, boolean isSale, boolean isAudit) {
        QFilter filter = new QFilter("costaccount", "in", rptParam.getCostAccountIdSet());
        filter.and("bizentityobject", "in", getBizEntities(isSale));
        if (isAudit) {
            // The status C condition is added only when isAudit is true; otherwise records of any
            // status pass.
            filter.and("billstatus", "=", "C");
        }
        return filter;
    }

    /**
     * 销售（出库、退货）或采购的业务对象，采购业务对象取自公共设置
     */
    public static Set<String> getBizEntities(boolean isSale) {
        if (!isSale) {
            return CommonSettingHelper.getBizEntityNumbers("purbiztype");
        }
        Set<String> saleBills = new HashSet<>(2);
        saleBills.add("im_saloutbill");
        saleBills.add("im_salreturnbill");
        return saleBills;
    }

    /**
     * 期间出库：记账期间在查询期间内
     */
    public static QFilter getPeriodOutFilter(QFilter filter, EstimateDtlRptParam rptParam) {
        filter.and("isinitbill", "=", Boolean.FALSE);
        filter.and("period", "in", getPeriodIds(rptParam, true));
        return filter;
    }

    /**
     * 期间回冲：核销期间在查询期间内，初始化记录的回冲也在内
     */
    public static QFilter getPeriodWFFilter(QFilter filter, EstimateDtlRptParam rptParam) {
        // There is no isinitbill condition here, so init records whose write-off period is in
        // range are counted too.
        filter.and("writeoffperiod", "in", getPeriodIds(rptParam, true));
        return filter;
    }

    /**
     * 期间未回冲：记账期间在查询期间内的出库，零出库取基本数量为0的记录
     */
    public static QFilter getPeriodNotWFFilter(QFilter filter, EstimateDtlRptParam rptParam, boolean zeroOut) {
        filter.and("isinitbill", "=", Boolean.FALSE);
        filter.and("period", "in", getPeriodIds(rptParam, true));
        return addZeroOutFilter(filter, zeroOut);
    }

    /**
     * 期间回冲出库：记账期间在查询期间内、且在查询期间内核销的出库
     */
    public static QFilter getPeriodSonWFFilter(QFilter filter, EstimateDtlRptParam rptParam, boolean zeroOut) {
        // One period set serves both fields, so for a 202405 to 202406 query a record posted in
        // 202405 and written off in 202406 passes.
        Set<Long> periodIds = getPeriodIds(rptParam, true);
        filter.and("isinitbill", "=", Boolean.FALSE);
        filter.and("period", "in", periodIds);
        filter.and("writeoffperiod", "in", periodIds);
        return addZeroOutFilter(filter, zeroOut);
    }

    /**
     * 期初-期出库：记账期间在开始期间之前的出库，含初始化记录（期初块只取查询期间内的初始化记录）
     */
    public static QFilter getBeforePeriodOutAFilter(QFilter filter, EstimateDtlRptParam rptParam, boolean zeroOut) {
        // For a start of 202405 this takes periods 1 to 4 of 2024 and every period of earlier
        // years.
        filter.and("period", "in", getPeriodIds(rptParam, false));
        return addZeroOutFilter(filter, zeroOut);
    }

    /**
     * 期初-期回冲：记账期间和核销期间都在开始期间之前的出库，含初始化记录
     */
    public static QFilter getBeforePeriodWFAFilter(QFilter filter, EstimateDtlRptParam rptParam, boolean zeroOut) {
        Set<Long> beforePeriodIds = getPeriodIds(rptParam, false);
        filter.and("period", "in", beforePeriodIds);
        // Both fields must fall before the start, so a record posted in 202403 but written off in
        // 202405 is left out of this block.
        filter.and("writeoffperiod", "in", beforePeriodIds);
        return addZeroOutFilter(filter, zeroOut);
    }

    /**
     * 期初：初始化记录
     */
    public static QFilter getInitFilter(QFilter filter, EstimateDtlRptParam rptParam) {
        filter.and("isinitbill", "=", Boolean.TRUE);
        return filter;
    }

    /**
     * 添加金额、数量精度带来的显示列：金额、单价的精度取币别，数量的精度取基本单位，缺少的列补上。
     */
    public static void createDecimalColumns(List<AbstractReportColumn> cols, boolean hide) {
        addColumn(cols, "currency", hide);
        addColumn(cols, "baseunit", hide);
    }

    /**
     * 添加隐藏列：联查单据用的单据、分录id，以及行类型、汇总行标识。
     */
    public static void createHideColumns(List<AbstractReportColumn> cols) {
        for (String fieldKey : new String[]{"billid", "entryid", "linetype", "beginrow", "periodsumrow", "sumrow"}) {
            addColumn(cols, fieldKey, true);
        }
    }

    /**
     * A column with the same field key already in the list is left as it is, its hide flag
     * unchanged; only ReportColumn instances are compared.
     */
    private static void addColumn(List<AbstractReportColumn> cols, String fieldKey, boolean hide) {
        for (AbstractReportColumn col : cols) {
            if (col instanceof ReportColumn && fieldKey.equals(((ReportColumn) col).getFieldKey())) {
                return;
            }
        }
        ReportColumn col = new ReportColumn();
        col.setFieldKey(fieldKey);
        col.setHide(hide);
        cols.add(col);
    }

    private static QFilter addZeroOutFilter(QFilter filter, boolean zeroOut) {
        // zeroOut true keeps entry rows whose base quantity is exactly 0 and false keeps the rest,
        // so each entry row falls in exactly one of the two.
        filter.and("entry.baseqty", zeroOut ? "=" : "!=", 0);
        return filter;
    }

    /**
     * inRange为真取查询期间内的期间，否则取开始期间之前的期间。
     */
    private static Set<Long> getPeriodIds(EstimateDtlRptParam rptParam, boolean inRange) {
        return getPeriodIds(rptParam.getStartPeriodNumber(), rptParam.getEndPeriodNumber(), inRange);
    }

    /**
     * inRange为真取开始到结束期间（年*100+期间号）内的期间，否则取开始期间之前的期间。
     */
    public static Set<Long> getPeriodIds(int startPeriodNumber, int endPeriodNumber, boolean inRange) {
        QFilter filter;
        if (inRange) {
            // With start 202405 and end 202406, period 2024/5 gives 202405 and 2024/6 gives
            // 202406, and both are kept; 2024/7 gives 202407 and is dropped.
            filter = QFilter.of("periodyear*100+periodnumber >= ?", startPeriodNumber);
            filter.and(QFilter.of("periodyear*100+periodnumber <= ?", endPeriodNumber));
        } else {
            filter = QFilter.of("periodyear*100+periodnumber < ?", startPeriodNumber);
        }
        // When no period matches, the set stays empty and the in conditions built from it get an
        // empty set.
        Set<Long> periodIds = new HashSet<>(16);
        for (DynamicObject period : QueryServiceHelper.query("bd_period", "id", filter.toArray())) {
            periodIds.add(period.getLong("id"));
        }
        return periodIds;
    }
}
