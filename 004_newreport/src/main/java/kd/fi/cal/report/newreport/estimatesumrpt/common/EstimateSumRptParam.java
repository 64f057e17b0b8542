/*
 * Carries the estimate summary report's choices between its handle, transforms and functions: cost
 * accounts, start and end period numbers, start period id, sum key columns, material group fields,
 * and the top-row and subtotal switches. The handle builds its block filters from the accounts and
 * period numbers. The sum key columns drive grouping and the columns shown. getSumkeycolSet parses
 * the comma-separated string afresh on every call, so the string is the only stored form.
 */
package kd.fi.cal.report.newreport.estimatesumrpt.common;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.fi.cal.report.newreport.base.CalBaseRptParam;

/**
 * 暂估汇总表参数。映射、汇总函数持有本对象，所以可序列化。
 */
public class EstimateSumRptParam extends CalBaseRptParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 成本账簿
     */
    private Set<Long> costAccountIdSet;

    /**
     * 开始期间，年*100+期间号；基本类型，开始、结束期间可直接用==比较
     */
    private int startPeriodNumber;

    /**
     * 结束期间，年*100+期间号
     */
    private int endPeriodNumber;

    /**
     * 开始期间id，往期数据计入开始期间
     */
    private Long startPeriodId;

    /**
     * 汇总维度字段，逗号分隔
     */
    private String sumkeycols;

    /**
     * 物料分组字段
     */
    private List<String> mgFieldList;

    /**
     * 汇总行置顶
     */
    private boolean topsumrow;

    /**
     * 显示小计行
     */
    private boolean isshowsubrow;

    /**
     * 按物料分组显示小计行
     */
    private boolean isshowsubrow4MatGroup;

    /**
     * May be null until set; the summary handle passes it straight into an "in" filter.
     */
    public Set<Long> getCostAccountIdSet() {
        return costAccountIdSet;
    }

    public void setCostAccountIdSet(Set<Long> costAccountIdSet) {
        this.costAccountIdSet = costAccountIdSet;
    }

    /**
     * Compared with the end number to pick the report's period range.
     */
    public int getStartPeriodNumber() {
        return startPeriodNumber;
    }

    public void setStartPeriodNumber(int startPeriodNumber) {
        this.startPeriodNumber = startPeriodNumber;
    }

    public int getEndPeriodNumber() {
        return endPeriodNumber;
    }

    public void setEndPeriodNumber(int endPeriodNumber) {
        this.endPeriodNumber = endPeriodNumber;
    }

    /**
     * The period into which earlier-period data is counted.
     */
    public Long getStartPeriodId() {
        return startPeriodId;
    }

    public void setStartPeriodId(Long startPeriodId) {
        this.startPeriodId = startPeriodId;
    }

    /**
     * Never null: an unset value reads as an empty list of columns.
     */
    public String getSumkeycols() {
        return sumkeycols == null ? "" : sumkeycols;
    }

    public void setSumkeycols(String sumkeycols) {
        this.sumkeycols = sumkeycols;
    }

    /**
     * 汇总维度字段集合，取自sumkeycols，去掉空项
     */
    public Set<String> getSumkeycolSet() {
        Set<String> sumkeycolSet = new LinkedHashSet<>(16);
        // Splits on commas, trims each item and skips blanks, keeping first-seen order and
        // dropping duplicates. For example, " material , ,lot,material" gives {material, lot}, and
        // an unset value gives an empty set.
        for (String sumkeycol : getSumkeycols().split(",")) {
            if (!sumkeycol.trim().isEmpty()) {
                sumkeycolSet.add(sumkeycol.trim());
            }
        }
        // A new set is built on every call, so a caller changing it does not change sumkeycols.
        return sumkeycolSet;
    }

    /**
     * May be null; AddSumRowDataxTransfrom checks for null before iterating it.
     */
    public List<String> getMgFieldList() {
        return mgFieldList;
    }

    public void setMgFieldList(List<String> mgFieldList) {
        this.mgFieldList = mgFieldList;
    }

    public boolean isTopsumrow() {
        return topsumrow;
    }

    public void setTopsumrow(boolean topsumrow) {
        this.topsumrow = topsumrow;
    }

    public boolean isIsshowsubrow() {
        return isshowsubrow;
    }

    public void setIsshowsubrow(boolean isshowsubrow) {
        this.isshowsubrow = isshowsubrow;
    }

    /**
     * When true with a non-null mgFieldList, this switch takes precedence over isshowsubrow.
     */
    public boolean isIsshowsubrow4MatGroup() {
        return isshowsubrow4MatGroup;
    }

    public void setIsshowsubrow4MatGroup(boolean isshowsubrow4MatGroup) {
        this.isshowsubrow4MatGroup = isshowsubrow4MatGroup;
    }
}
