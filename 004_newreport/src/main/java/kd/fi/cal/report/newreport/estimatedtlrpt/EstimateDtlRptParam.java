/*
 * Carries the query choices of the estimate detail report: the cost accounts, a period range as
 * year*100+number, the material group, category and range options, and the final group fields. The
 * helper reads the account set and the period numbers from it to build its filters. Only the
 * category materials are worked out here: getMaterialByMaterialCategory queries them once and
 * keeps them until closeMaterialCategory drops them.
 */
package kd.fi.cal.report.newreport.estimatedtlrpt;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.report.newreport.base.CalBaseRptParam;

/**
 * 暂估明细表参数。报表数据处理从上下文中按本类类名取得。
 */
public class EstimateDtlRptParam extends CalBaseRptParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 成本账簿
     */
    private Set<Long> costAccountIdSet;

    /**
     * 开始期间，年*100+期间号
     */
    private int startPeriodNumber;

    /**
     * 结束期间，年*100+期间号
     */
    private int endPeriodNumber;

    /**
     * 不显示物料分组
     */
    private boolean notShowMaterialGroup;

    /**
     * 物料分组标准
     */
    private DynamicObject materialgroupstandard;

    /**
     * 物料分组
     */
    private DynamicObjectCollection mulmaterialgroup;

    /**
     * 物料分类，多选基础资料，分录的fbasedataid为所选分类
     */
    private DynamicObjectCollection matcategory;

    /**
     * 物料-从
     */
    private DynamicObjectCollection materialFrom;

    /**
     * 物料-至
     */
    private DynamicObject materialTo;

    /**
     * 最终分组字段，逗号分隔
     */
    private String finalGroupFields;

    /**
     * 所选物料分类下的物料，首次取用时查询，关闭物料分类时清除
     */
    private Set<Long> materialByMaterialCategory;

    /**
     * The helper puts this set into the costaccount in condition of every block.
     */
    public Set<Long> getCostAccountIdSet() {
        return costAccountIdSet;
    }

    public void setCostAccountIdSet(Set<Long> costAccountIdSet) {
        this.costAccountIdSet = costAccountIdSet;
    }

    /**
     * May 2024 is held as 202405.
     */
    public int getStartPeriodNumber() {
        return startPeriodNumber;
    }

    public void setStartPeriodNumber(int startPeriodNumber) {
        this.startPeriodNumber = startPeriodNumber;
    }

    /**
     * It is compared inclusively with the start, so a start equal to the end selects a single
     * period.
     */
    public int getEndPeriodNumber() {
        return endPeriodNumber;
    }

    public void setEndPeriodNumber(int endPeriodNumber) {
        this.endPeriodNumber = endPeriodNumber;
    }

    public boolean isNotShowMaterialGroup() {
        return notShowMaterialGroup;
    }

    public void setNotShowMaterialGroup(boolean notShowMaterialGroup) {
        this.notShowMaterialGroup = notShowMaterialGroup;
    }

    public DynamicObject getMaterialgroupstandard() {
        return materialgroupstandard;
    }

    public void setMaterialgroupstandard(DynamicObject materialgroupstandard) {
        this.materialgroupstandard = materialgroupstandard;
    }

    public DynamicObjectCollection getMulmaterialgroup() {
        return mulmaterialgroup;
    }

    public void setMulmaterialgroup(DynamicObjectCollection mulmaterialgroup) {
        this.mulmaterialgroup = mulmaterialgroup;
    }

    public DynamicObjectCollection getMatcategory() {
        return matcategory;
    }

    public void setMatcategory(DynamicObjectCollection matcategory) {
        this.matcategory = matcategory;
    }

    public DynamicObjectCollection getMaterialFrom() {
        return materialFrom;
    }

    public void setMaterialFrom(DynamicObjectCollection materialFrom) {
        this.materialFrom = materialFrom;
    }

    public DynamicObject getMaterialTo() {
        return materialTo;
    }

    public void setMaterialTo(DynamicObject materialTo) {
        this.materialTo = materialTo;
    }

    public String getFinalGroupFields() {
        return finalGroupFields;
    }

    public void setFinalGroupFields(String finalGroupFields) {
        this.finalGroupFields = finalGroupFields;
    }

    /**
     * 所选物料分类下的物料id：已审核的物料核算信息中存货类别属于所选分类的物料。
     */
    public Set<Long> getMaterialByMaterialCategory() {
        // The cache is built only while it is null; once filled, later changes to matcategory are
        // not seen until closeMaterialCategory sets it back to null.
        if (materialByMaterialCategory == null) {
            Set<Object> categoryIds = new HashSet<>(16);
            // matcategory must be set before this call; each row's fbasedataid gives one category
            // id, and duplicates collapse in the set.
            for (DynamicObject category : matcategory) {
                categoryIds.add(category.getDynamicObject("fbasedataid").getPkValue());
            }
            materialByMaterialCategory = new HashSet<>(16);
            // Only material cal infos with status C whose group is one of the chosen categories
            // count, and masterid gives the material.
            QFilter filter = new QFilter("status", "=", "C").and("group", "in", categoryIds);
            DynamicObjectCollection calInfos = QueryServiceHelper.query("bd_materialcalinfo", "masterid", filter.toArray());
            for (DynamicObject calInfo : calInfos) {
                materialByMaterialCategory.add(calInfo.getLong("masterid"));
            }
        }
        // The cached set itself is returned, so a caller that changes it changes the cache.
        return materialByMaterialCategory;
    }

    /**
     * 关闭物料分类：释放按物料分类查出的物料
     */
    public void closeMaterialCategory() {
        // The next call to getMaterialByMaterialCategory queries again and picks up the current
        // matcategory.
        materialByMaterialCategory = null;
    }
}
