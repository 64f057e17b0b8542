/*
 * Carries the filter values of the stock difference summary report as plain fields with getters
 * and setters, and holds no logic of its own. The report handle reads it from the report context
 * under this class's name. It uses the only-sum-row and group-by-period flags to decide which
 * result transforms to add. It also passes the whole object on to several of those transforms.
 */
package kd.fi.cal.report.newreport.stockdiffsumlrpt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cal.report.newreport.base.CalBaseRptParam;

/**
 * 存货差异汇总表参数
 */
public class StockDiffGatherSumReportParam extends CalBaseRptParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 期间-起
     */
    private DynamicObject startPeriod;

    /**
     * 期间-止
     */
    private DynamicObject endPeriod;

    /**
     * 过滤开始期间
     */
    private int filter_startPeriodNumber;

    /**
     * 过滤结束期间
     */
    private int filter_endPeriodNumber;

    /**
     * 是否展示子项
     */
    private boolean showdetail;

    /**
     * 开始期间的前一期到结束期间的期间List，升序（首项为开始期间的前一期）
     */
    private List<Integer> periodNumberList = new ArrayList<>(16);

    /**
     * 是否按期间汇总
     */
    private boolean isGroupByPeriod;

    /**
     * 是否仅显示合计行
     */
    private boolean onlyShowSumRow;

    public DynamicObject getStartPeriod() {
        return startPeriod;
    }

    public void setStartPeriod(DynamicObject startPeriod) {
        this.startPeriod = startPeriod;
    }

    public DynamicObject getEndPeriod() {
        return endPeriod;
    }

    public void setEndPeriod(DynamicObject endPeriod) {
        this.endPeriod = endPeriod;
    }

    /**
     * This field stays at 0 until the setter is called. Nothing here checks that the start is not
     * after the end.
     */
    public int getFilter_startPeriodNumber() {
        return filter_startPeriodNumber;
    }

    public void setFilter_startPeriodNumber(int filter_startPeriodNumber) {
        this.filter_startPeriodNumber = filter_startPeriodNumber;
    }

    public int getFilter_endPeriodNumber() {
        return filter_endPeriodNumber;
    }

    public void setFilter_endPeriodNumber(int filter_endPeriodNumber) {
        this.filter_endPeriodNumber = filter_endPeriodNumber;
    }

    public boolean isShowdetail() {
        return showdetail;
    }

    public void setShowdetail(boolean showdetail) {
        this.showdetail = showdetail;
    }

    /**
     * The getter returns the stored list itself, so a caller that adds to it changes this
     * parameter. The field starts as an empty list, not null.
     */
    public List<Integer> getPeriodNumberList() {
        return periodNumberList;
    }

    /**
     * The setter keeps the given reference, so passing null makes the getter return null.
     */
    public void setPeriodNumberList(List<Integer> periodNumberList) {
        this.periodNumberList = periodNumberList;
    }

    public boolean isGroupByPeriod() {
        return isGroupByPeriod;
    }

    public void setGroupByPeriod(boolean isGroupByPeriod) {
        this.isGroupByPeriod = isGroupByPeriod;
    }

    public boolean isOnlyShowSumRow() {
        return onlyShowSumRow;
    }

    public void setOnlyShowSumRow(boolean onlyShowSumRow) {
        this.onlyShowSumRow = onlyShowSumRow;
    }
}
