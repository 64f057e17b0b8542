/*
 * Carries the report's settings as a serializable bean built on CalBaseRptParam, with no logic of
 * its own. Each setter stores the reference it is given, and each getter hands back that same
 * reference, so a caller that edits a returned set, list, map or array changes the parameter
 * itself. Every instance field declared here starts at its Java default (null, 0 or false) except
 * periodNumberList, which starts as an empty list. No field is derived from another, so related
 * fields such as costaccountIdSet and costaccountCol must each be set on their own.
 */
package kd.fi.cal.report.newreport.stockdiffdetaillrpt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.filter.FilterCondition;
import kd.fi.cal.report.newreport.base.CalBaseRptParam;

public class StockDiffDetailReportParam extends CalBaseRptParam implements Serializable {

    /**
     * Fixed serialization id: Java compares it when reading an instance back, and a mismatch fails
     * with InvalidClassException, so changing it breaks reading instances written with the old
     * value.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 核算组织
     */
    private Set<Long> calorgIdSet;

    /**
     * 成本核算账簿
     */
    private Set<Long> costaccountIdSet;

    /**
     * 核算范围
     */
    private DynamicObjectCollection mulcalrange;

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
     * 不显示全部出入库为0的记录
     */
    private boolean noShowZeroInOut;

    /**
     * 仅显示合计行
     */
    private boolean onlyShowSumRow;

    /**
     * 汇总值置顶
     */
    private boolean topSumRow;

    /**
     * 币别
     */
    private long currencyId;

    /**
     * 是否展示明细
     */
    private boolean showdetail;

    /**
     * 货主类型
     */
    private String ownertype;

    /**
     * 货主
     */
    private DynamicObjectCollection ownerFrom;

    /**
     * 存储组织
     */
    private DynamicObjectCollection storageOrg;

    /**
     * 仓库
     */
    private DynamicObjectCollection warehouse;

    /**
     * 仓位
     */
    private DynamicObjectCollection location;

    /**
     * 物料
     */
    private DynamicObjectCollection materialFrom;

    /**
     * 物料
     */
    private DynamicObject materialTo;

    /**
     * 批号
     */
    private String[] filter_lot;

    /**
     * 项目
     */
    private DynamicObjectCollection filter_project;

    /**
     * 库存类型
     */
    private DynamicObjectCollection filter_invType;

    /**
     * 存货状态
     */
    private DynamicObjectCollection filter_invStatus;

    /**
     * 物料分类
     */
    private DynamicObjectCollection filter_mulMaterialCategory;

    /**
     * 仓库分组
     */
    private DynamicObjectCollection mulwarehsgroup;

    /**
     * 是否是新的【期初结存信息】模型标志位
     */
    private boolean newBalanceFlag;

    /**
     * 字段属性Map
     */
    private Map<String, IDataEntityProperty> dataEntityPropertyMap;

    /**
     * 基础币别
     */
    private Long defaultCurrency;

    /**
     * 开始期间到结束期间之间期间List
     */
    private List<Integer> periodNumberList = new ArrayList<>(16);

    /**
     * Reads as null until setFilter_startDate is called, so callers must check for null before
     * using it.
     */
    private Date filter_startDate;

    /**
     * Set separately from filter_startDate; nothing in this class checks how the two dates relate
     * to each other.
     */
    private Date filter_endDate;

    // 单据编号
    private String billno;

    /**
     * 物料过滤条件
     */
    private Set<Long> materialIdSet;

    /**
     * 平台传递过来的条件
     */
    private FilterCondition condition;

    /**
     * Stored as given; the getter returns the same set, so adding or removing names through it
     * changes this parameter's own set.
     */
    private Set<String> showKeyColSet;

    /**
     * 物料分类
     */
    private DynamicObjectCollection categorys;

    /**
     * 成本核算账簿
     */
    private DynamicObjectCollection costaccountCol;
    //货主
    private DynamicObjectCollection owner;

    /**
     * Not filled from mulwarehsgroup or any other field; a caller that reads ids from here must
     * set this set itself.
     */
    private Set<Long> warehsGroupSet;

    /**
     * Null until set, like the other collection filters that have no initial value.
     */
    private DynamicObjectCollection filter_billType;

    /**
     * Independent of auxptyId; setting one leaves the other unchanged.
     */
    private List<Object> auxptyIds;

    /**
     * Boxed Long that reads as null until set, so unboxing it to a long before a set call throws
     * NullPointerException.
     */
    private Long auxptyId;

    /**
     * Each element is a name-to-value map; the list and its maps are kept exactly as passed in,
     * with no copy.
     */
    private List<Map<String, Object>> auxptyInfos;

    public Set<Long> getCalorgIdSet() {
        return calorgIdSet;
    }

    /**
     * Stores the caller's set itself; nothing here checks it against costaccountIdSet or copies
     * it.
     */
    public void setCalorgIdSet(Set<Long> calorgIdSet) {
        this.calorgIdSet = calorgIdSet;
    }

    public Set<Long> getCostaccountIdSet() {
        return costaccountIdSet;
    }

    public void setCostaccountIdSet(Set<Long> costaccountIdSet) {
        this.costaccountIdSet = costaccountIdSet;
    }

    public DynamicObjectCollection getMulcalrange() {
        return mulcalrange;
    }

    public void setMulcalrange(DynamicObjectCollection mulcalrange) {
        this.mulcalrange = mulcalrange;
    }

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
     * Primitive int, so an unset start period reads as 0 and cannot be told apart from an explicit
     * 0.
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

    public boolean isNoShowZeroInOut() {
        return noShowZeroInOut;
    }

    public void setNoShowZeroInOut(boolean noShowZeroInOut) {
        this.noShowZeroInOut = noShowZeroInOut;
    }

    /**
     * Defaults to false, as do the other boolean flags here.
     */
    public boolean isOnlyShowSumRow() {
        return onlyShowSumRow;
    }

    public void setOnlyShowSumRow(boolean onlyShowSumRow) {
        this.onlyShowSumRow = onlyShowSumRow;
    }

    /**
     * Independent of onlyShowSumRow; this class does not prevent both flags from being true at
     * once.
     */
    public boolean isTopSumRow() {
        return topSumRow;
    }

    public void setTopSumRow(boolean topSumRow) {
        this.topSumRow = topSumRow;
    }

    /**
     * Primitive long that defaults to 0, unlike getDefaultCurrency, which returns a boxed Long
     * that is null until set.
     */
    public long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
    }

    public boolean isShowdetail() {
        return showdetail;
    }

    public void setShowdetail(boolean showdetail) {
        this.showdetail = showdetail;
    }

    public String getOwnertype() {
        return ownertype;
    }

    public void setOwnertype(String ownertype) {
        this.ownertype = ownertype;
    }

    public DynamicObjectCollection getOwnerFrom() {
        return ownerFrom;
    }

    public void setOwnerFrom(DynamicObjectCollection ownerFrom) {
        this.ownerFrom = ownerFrom;
    }

    public DynamicObjectCollection getStorageOrg() {
        return storageOrg;
    }

    public void setStorageOrg(DynamicObjectCollection storageOrg) {
        this.storageOrg = storageOrg;
    }

    public DynamicObjectCollection getWarehouse() {
        return warehouse;
    }

    public void setWarehouse(DynamicObjectCollection warehouse) {
        this.warehouse = warehouse;
    }

    public DynamicObjectCollection getLocation() {
        return location;
    }

    public void setLocation(DynamicObjectCollection location) {
        this.location = location;
    }

    public DynamicObjectCollection getMaterialFrom() {
        return materialFrom;
    }

    public void setMaterialFrom(DynamicObjectCollection materialFrom) {
        this.materialFrom = materialFrom;
    }

    /**
     * A single object, while getMaterialFrom returns a collection; the two are stored
     * independently, and neither setter touches the other.
     */
    public DynamicObject getMaterialTo() {
        return materialTo;
    }

    public void setMaterialTo(DynamicObject materialTo) {
        this.materialTo = materialTo;
    }

    /**
     * Returns the stored array itself, so writing to its elements changes this parameter's lot
     * filter.
     */
    public String[] getFilter_lot() {
        return filter_lot;
    }

    /**
     * Keeps the caller's array without copying it; later changes the caller makes to that array
     * show up here.
     */
    public void setFilter_lot(String[] filter_lot) {
        this.filter_lot = filter_lot;
    }

    public DynamicObjectCollection getFilter_project() {
        return filter_project;
    }

    public void setFilter_project(DynamicObjectCollection filter_project) {
        this.filter_project = filter_project;
    }

    public DynamicObjectCollection getFilter_invType() {
        return filter_invType;
    }

    public void setFilter_invType(DynamicObjectCollection filter_invType) {
        this.filter_invType = filter_invType;
    }

    public DynamicObjectCollection getFilter_invStatus() {
        return filter_invStatus;
    }

    public void setFilter_invStatus(DynamicObjectCollection filter_invStatus) {
        this.filter_invStatus = filter_invStatus;
    }

    public DynamicObjectCollection getFilter_mulMaterialCategory() {
        return filter_mulMaterialCategory;
    }

    public void setFilter_mulMaterialCategory(DynamicObjectCollection filter_mulMaterialCategory) {
        this.filter_mulMaterialCategory = filter_mulMaterialCategory;
    }

    public DynamicObjectCollection getMulwarehsgroup() {
        return mulwarehsgroup;
    }

    public void setMulwarehsgroup(DynamicObjectCollection mulwarehsgroup) {
        this.mulwarehsgroup = mulwarehsgroup;
    }

    /**
     * False until set, so a parameter object that never had this flag set reads as not using the
     * new balance model.
     */
    public boolean isNewBalanceFlag() {
        return newBalanceFlag;
    }

    public void setNewBalanceFlag(boolean newBalanceFlag) {
        this.newBalanceFlag = newBalanceFlag;
    }

    /**
     * Returns the same map object that was set, so lookups and edits go straight to the caller's
     * map.
     */
    public Map<String, IDataEntityProperty> getDataEntityPropertyMap() {
        return dataEntityPropertyMap;
    }

    public void setDataEntityPropertyMap(Map<String, IDataEntityProperty> dataEntityPropertyMap) {
        this.dataEntityPropertyMap = dataEntityPropertyMap;
    }

    public Long getDefaultCurrency() {
        return defaultCurrency;
    }

    public void setDefaultCurrency(Long defaultCurrency) {
        this.defaultCurrency = defaultCurrency;
    }

    /**
     * Returns the live list, so a caller may append period numbers to it directly. Until
     * setPeriodNumberList replaces it, the list is the empty one created with the object.
     */
    public List<Integer> getPeriodNumberList() {
        return periodNumberList;
    }

    /**
     * Replaces the list outright and drops the one made with the object; passing null makes
     * getPeriodNumberList return null.
     */
    public void setPeriodNumberList(List<Integer> periodNumberList) {
        this.periodNumberList = periodNumberList;
    }

    public Date getFilter_startDate() {
        return filter_startDate;
    }

    public void setFilter_startDate(Date filter_startDate) {
        this.filter_startDate = filter_startDate;
    }

    public Date getFilter_endDate() {
        return filter_endDate;
    }

    public void setFilter_endDate(Date filter_endDate) {
        this.filter_endDate = filter_endDate;
    }

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    /**
     * Not derived from getMaterialFrom or getMaterialTo; a caller needing ids must fill this set
     * separately.
     */
    public Set<Long> getMaterialIdSet() {
        return materialIdSet;
    }

    public void setMaterialIdSet(Set<Long> materialIdSet) {
        this.materialIdSet = materialIdSet;
    }

    public FilterCondition getCondition() {
        return condition;
    }

    public void setCondition(FilterCondition condition) {
        this.condition = condition;
    }

    public Set<String> getShowKeyColSet() {
        return showKeyColSet;
    }

    public void setShowKeyColSet(Set<String> showKeyColSet) {
        this.showKeyColSet = showKeyColSet;
    }

    public DynamicObjectCollection getCategorys() {
        return categorys;
    }

    public void setCategorys(DynamicObjectCollection categorys) {
        this.categorys = categorys;
    }

    /**
     * Kept apart from costaccountIdSet; setting one does not update the other.
     */
    public DynamicObjectCollection getCostaccountCol() {
        return costaccountCol;
    }

    public void setCostaccountCol(DynamicObjectCollection costaccountCol) {
        this.costaccountCol = costaccountCol;
    }

    public DynamicObjectCollection getOwner() {
        return owner;
    }

    public void setOwner(DynamicObjectCollection owner) {
        this.owner = owner;
    }

    public Set<Long> getWarehsGroupSet() {
        return warehsGroupSet;
    }

    public void setWarehsGroupSet(Set<Long> warehsGroupSet) {
        this.warehsGroupSet = warehsGroupSet;
    }

    public DynamicObjectCollection getFilter_billType() {
        return filter_billType;
    }

    public void setFilter_billType(DynamicObjectCollection filter_billType) {
        this.filter_billType = filter_billType;
    }

    public List<Object> getAuxptyIds() {
        return auxptyIds;
    }

    public void setAuxptyIds(List<Object> auxptyIds) {
        this.auxptyIds = auxptyIds;
    }

    public Long getAuxptyId() {
        return auxptyId;
    }

    public void setAuxptyId(Long auxptyId) {
        this.auxptyId = auxptyId;
    }

    public List<Map<String, Object>> getAuxptyInfos() {
        return auxptyInfos;
    }

    /**
     * Like every setter here, it does no validation, so null or an empty list is stored as is.
     */
    public void setAuxptyInfos(List<Map<String, Object>> auxptyInfos) {
        this.auxptyInfos = auxptyInfos;
    }
}
