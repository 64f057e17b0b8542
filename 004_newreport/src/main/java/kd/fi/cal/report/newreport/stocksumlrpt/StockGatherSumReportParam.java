/*
 * Holds the filter choices and derived query settings for a stock summary report as plain fields
 * with getters and setters, on top of CalBaseRptParam. No method validates, copies or combines
 * values: each setter stores exactly the reference or primitive it receives, and each getter
 * returns it. A caller that later changes a collection, set, map, list or Date it passed in
 * therefore changes what this object holds. Fields that are never set read as null, false or 0.
 * Because the class is Serializable, an instance can be serialized only when every field value it
 * holds is itself serializable.
 */
package kd.fi.cal.report.newreport.stocksumlrpt;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;
import kd.fi.cal.report.newreport.base.CalBaseRptParam;

public class StockGatherSumReportParam extends CalBaseRptParam implements Serializable {
	
	/**
	 * A fixed serial version lets serialized instances be read back as long as the field layout
	 * stays compatible.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Held as a Set, so duplicate ids collapse to one. It stays null until setCostaccountIdSet is
	 * called.
	 */
	private Set<Long> costaccountIdSet;
	/**
	 * Held as a List, so order and duplicates are kept exactly as given. Nothing in this class
	 * sorts or checks the period numbers.
	 */
	private List<Integer> periodNumberList;
	/**
	 * Because the field carries the is prefix, its accessors are isGroupByPeriod and
	 * setGroupByPeriod. Callers must use those names.
	 */
	private boolean isGroupByPeriod;
	
	/**
	 * These display switches are primitives, so each reads false until set. Nothing in this class
	 * checks them against one another, so any combination can be stored.
	 */
	private boolean noShowZeroInOut;
	private boolean showAllZero;
	private boolean onlyShowSumRow;
	private boolean topSumRow;

	/**
	 * A primitive long, so an unset currency reads 0 rather than null. Compare defaultCurrency, a
	 * Long that reads null until set.
	 */
	private long currencyId;
	private String ownertype;
	/**
	 * Selected records are kept by reference. A null collection and an empty one are different
	 * values here, and this class treats neither specially; readers must decide what each means.
	 */
	private DynamicObjectCollection ownerFrom;
	private DynamicObjectCollection mulcalrange;//核算范围
	private DynamicObjectCollection storageOrg;
	private DynamicObjectCollection warehouse;
	private DynamicObjectCollection location;
	private DynamicObjectCollection materialFrom;
	/**
	 * A single record, unlike materialFrom, which holds a collection.
	 */
	private DynamicObject materialTo;
	
	/**
	 * The show conditions are kept as raw strings. This class neither parses nor checks them.
	 */
	private String qtyShowCondition;
	private String amountShowCondition;
	
	private String mulaccounttype;
	private DynamicObject materialgroupstandard;
	private boolean notShowMaterialGroup;
	
	/**
	 * The period records are held apart from startPeriodNumber and endPeriodNumber. Nothing here
	 * keeps the two forms in step, so code that changes one must also update the other.
	 */
	private DynamicObject startPeriod;
	private DynamicObject endPeriod;
	private DynamicObjectCollection multracknumber;
	
	private DynamicObjectCollection mulmaterialgroup;
	private DynamicObjectCollection mulwarehsgroup;
	private boolean onlyqueryemptygroup;
	
	private boolean hasMaterialGroup;//是否分组
	private int hierarchylevel;//物料层级
	private boolean newBalanceFlag;//新余额表标识
	/**
	 * The list stored is the caller's own. Adding a QFilter to it after setBalanceHeadFilters
	 * changes what later readers of this object see.
	 */
	private List<QFilter> balanceHeadFilters;
	private Set<Long> calorgIdSet;
	/**
	 * Keyed by string. A lookup of an absent key returns null, as with any Map.
	 */
	private Map<String, IDataEntityProperty> dataEntityPropertyMap;
	private String colsStr;
	private boolean showtotalflag;
	/**
	 * Keyed by long id. Map.get returns null for an id with no entry, so readers must handle cost
	 * accounts that are missing from the map.
	 */
	private Map<Long,DynamicObject> costAccountStartPeriodMap;
	private boolean sumKeyhasMaterialGroup;
	/**
	 * A boxed Long that reads null until set. Unboxing it into a long before it is set throws a
	 * NullPointerException.
	 */
	private Long defaultCurrency;
	private String mulnojoinsumrange;
	private Set<Long> mulnosumbiztypeIdSet;

	/**
	 * A primitive flag that defaults to false.
	 */
	private boolean mulbeginconoutnoindata;

	/**
	 * The Date values are mutable and stored by reference. Calling setTime on a Date after it has
	 * been passed in changes the filter date held here.
	 */
	private Date filter_endDate;
	private Date filter_startDate;
	/**
	 * The field keeps the is prefix, so its accessors are isNewGoupModel and setNewGoupModel,
	 * spelled exactly as written.
	 */
	private boolean isNewGoupModel;
	private Date filter_endStartDate;
	private Set<String> mulbizbillstrSet;
	/**
	 * A single QFilter stored by reference; whatever is set here is exactly what getCommonFilter
	 * later hands out.
	 */
	private QFilter commonFilter;
	/**
	 * Elements are typed as Object, so this class places no check on the type of id a caller
	 * stores.
	 */
	private List<Object> auxptyIds;

	/**
	 * Boxed Integer values that read null until set. Comparing or unboxing them before
	 * setStartPeriodNumber or setEndPeriodNumber has run throws a NullPointerException.
	 */
	private Integer startPeriodNumber;
	private Integer endPeriodNumber;
	private boolean noShowZero;

	private boolean showdetail;
	/**
	 * A Set of long ids, so duplicates collapse to one. It is null until set.
	 */
	private Set<Long> costsubelementSet;
	private boolean costsubelementHasTotal;

	/**
	 * Returns the stored collection itself, so changes made through the result are visible to
	 * every other reader.
	 */
	public DynamicObjectCollection getMultracknumber() {
		return multracknumber;
	}

	public void setMultracknumber(DynamicObjectCollection multracknumber) {
		this.multracknumber = multracknumber;
	}

	public List<Integer> getPeriodNumberList() {
		return periodNumberList;
	}

	public void setPeriodNumberList(List<Integer> periodNumberList) {
		this.periodNumberList = periodNumberList;
	}

	public boolean isGroupByPeriod() {
		return isGroupByPeriod;
	}

	public void setGroupByPeriod(boolean isGroupByPeriod) {
		this.isGroupByPeriod = isGroupByPeriod;
	}

	public boolean isNoShowZeroInOut() {
		return noShowZeroInOut;
	}

	public void setNoShowZeroInOut(boolean noShowZeroInOut) {
		this.noShowZeroInOut = noShowZeroInOut;
	}

	public boolean isShowAllZero() {
		return showAllZero;
	}

	public void setShowAllZero(boolean showAllZero) {
		this.showAllZero = showAllZero;
	}

	public boolean isOnlyShowSumRow() {
		return onlyShowSumRow;
	}

	public void setOnlyShowSumRow(boolean onlyShowSumRow) {
		this.onlyShowSumRow = onlyShowSumRow;
	}

	public boolean isTopSumRow() {
		return topSumRow;
	}

	public void setTopSumRow(boolean topSumRow) {
		this.topSumRow = topSumRow;
	}
	
	
	public long getCurrencyId() {
		return currencyId;
	}

	public void setCurrencyId(long currencyId) {
		this.currencyId = currencyId;
	}

	public String getQtyShowCondition() {
		return qtyShowCondition;
	}

	public void setQtyShowCondition(String qtyShowCondition) {
		this.qtyShowCondition = qtyShowCondition;
	}

	public String getAmountShowCondition() {
		return amountShowCondition;
	}

	public void setAmountShowCondition(String amountShowCondition) {
		this.amountShowCondition = amountShowCondition;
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

	public DynamicObjectCollection getMulcalrange() {
		return mulcalrange;
	}

	public void setMulcalrange(DynamicObjectCollection mulcalrange) {
		this.mulcalrange = mulcalrange;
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

	public DynamicObject getMaterialTo() {
		return materialTo;
	}

	public void setMaterialTo(DynamicObject materialTo) {
		this.materialTo = materialTo;
	}

	public String getMulaccounttype() {
		return mulaccounttype;
	}

	public void setMulaccounttype(String mulaccounttype) {
		this.mulaccounttype = mulaccounttype;
	}

	public DynamicObject getMaterialgroupstandard() {
		return materialgroupstandard;
	}

	public void setMaterialgroupstandard(DynamicObject materialgroupstandard) {
		this.materialgroupstandard = materialgroupstandard;
	}

	public boolean isNotShowMaterialGroup() {
		return notShowMaterialGroup;
	}

	public void setNotShowMaterialGroup(boolean notShowMaterialGroup) {
		this.notShowMaterialGroup = notShowMaterialGroup;
	}

	public DynamicObjectCollection getMulmaterialgroup() {
		return mulmaterialgroup;
	}

	public void setMulmaterialgroup(DynamicObjectCollection mulmaterialgroup) {
		this.mulmaterialgroup = mulmaterialgroup;
	}

	public DynamicObjectCollection getMulwarehsgroup() {
		return mulwarehsgroup;
	}

	public void setMulwarehsgroup(DynamicObjectCollection mulwarehsgroup) {
		this.mulwarehsgroup = mulwarehsgroup;
	}

	public boolean isOnlyqueryemptygroup() {
		return onlyqueryemptygroup;
	}

	public void setOnlyqueryemptygroup(boolean onlyqueryemptygroup) {
		this.onlyqueryemptygroup = onlyqueryemptygroup;
	}


	public boolean isHasMaterialGroup() {
		return hasMaterialGroup;
	}

	public void setHasMaterialGroup(boolean hasMaterialGroup) {
		this.hasMaterialGroup = hasMaterialGroup;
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

	public int getHierarchylevel() {
		return hierarchylevel;
	}

	public void setHierarchylevel(int hierarchylevel) {
		this.hierarchylevel = hierarchylevel;
	}

	public List<QFilter> getBalanceHeadFilters() {
		return balanceHeadFilters;
	}

	public void setBalanceHeadFilters(List<QFilter> balanceHeadFilters) {
		this.balanceHeadFilters = balanceHeadFilters;
	}

	public Set<Long> getCostaccountIdSet() {
		// Returns the live set rather than a copy. A caller that adds or removes ids changes this
		// object's state.
		return costaccountIdSet;
	}

	public void setCostaccountIdSet(Set<Long> costaccountIdSet) {
		this.costaccountIdSet = costaccountIdSet;
	}

	public Map<String, IDataEntityProperty> getDataEntityPropertyMap() {
		return dataEntityPropertyMap;
	}

	public void setDataEntityPropertyMap(Map<String, IDataEntityProperty> dataEntityPropertyMap) {
		this.dataEntityPropertyMap = dataEntityPropertyMap;
	}

	public boolean isNewBalanceFlag() {
		return newBalanceFlag;
	}

	public void setNewBalanceFlag(boolean newBalanceFlag) {
		this.newBalanceFlag = newBalanceFlag;
	}

	public Set<Long> getCalorgIdSet() {
		return calorgIdSet;
	}

	public void setCalorgIdSet(Set<Long> calorgIdSet) {
		this.calorgIdSet = calorgIdSet;
	}
	
	
	public String getColsStr() {
		return colsStr;
	}

	public void setColsStr(String colsStr) {
		this.colsStr = colsStr;
	}

	public boolean isShowtotalflag() {
		return showtotalflag;
	}

	public void setShowtotalflag(boolean showtotalflag) {
		this.showtotalflag = showtotalflag;
	}

	public Map<Long, DynamicObject> getCostAccountStartPeriodMap() {
		// Returns the live map. Entries put through the result are seen by every later reader.
		return costAccountStartPeriodMap;
	}

	public void setCostAccountStartPeriodMap(Map<Long, DynamicObject> costAccountStartPeriodMap) {
		this.costAccountStartPeriodMap = costAccountStartPeriodMap;
	}

	public boolean isSumKeyhasMaterialGroup() {
		return sumKeyhasMaterialGroup;
	}

	public void setSumKeyhasMaterialGroup(boolean sumKeyhasMaterialGroup) {
		this.sumKeyhasMaterialGroup = sumKeyhasMaterialGroup;
	}

	public Long getDefaultCurrency() {
		// Returns null when nothing has been set. Assigning the result to a primitive long in that
		// case throws a NullPointerException.
		return defaultCurrency;
	}

	public void setDefaultCurrency(Long defaultCurrency) {
		this.defaultCurrency = defaultCurrency;
	}

	public String getMulnojoinsumrange() {
		return mulnojoinsumrange;
	}

	public void setMulnojoinsumrange(String mulnojoinsumrange) {
		this.mulnojoinsumrange = mulnojoinsumrange;
	}

	public boolean isMulbeginconoutnoindata() {
		return mulbeginconoutnoindata;
	}

	public void setMulbeginconoutnoindata(boolean mulbeginconoutnoindata) {
		this.mulbeginconoutnoindata = mulbeginconoutnoindata;
	}

	public Date getFilter_endDate() {
		// Returns the same Date object that was set, not a copy.
		return filter_endDate;
	}

	public void setFilter_endDate(Date filter_endDate) {
		this.filter_endDate = filter_endDate;
	}

	public boolean isNewGoupModel() {
		return isNewGoupModel;
	}

	public void setNewGoupModel(boolean isNewGoupModel) {
		this.isNewGoupModel = isNewGoupModel;
	}

	public Set<Long> getMulnosumbiztypeIdSet() {
		return mulnosumbiztypeIdSet;
	}

	public void setMulnosumbiztypeIdSet(Set<Long> mulnosumbiztypeIdSet) {
		this.mulnosumbiztypeIdSet = mulnosumbiztypeIdSet;
	}

	public Set<String> getMulbizbillstrSet() {
		return mulbizbillstrSet;
	}

	public void setMulbizbillstrSet(Set<String> mulbizbillstrSet) {
		this.mulbizbillstrSet = mulbizbillstrSet;
	}

	public Date getFilter_startDate() {
		return filter_startDate;
	}

	public void setFilter_startDate(Date filter_startDate) {
		this.filter_startDate = filter_startDate;
	}

	public QFilter getCommonFilter() {
		return commonFilter;
	}

	public void setCommonFilter(QFilter commonFilter) {
		this.commonFilter = commonFilter;
	}

	public Date getFilter_endStartDate() {
		return filter_endStartDate;
	}

	public void setFilter_endStartDate(Date filter_endStartDate) {
		this.filter_endStartDate = filter_endStartDate;
	}

	public List<Object> getAuxptyIds() {
		return auxptyIds;
	}

	public void setAuxptyIds(List<Object> auxptyIds) {
		this.auxptyIds = auxptyIds;
	}

	public Integer getStartPeriodNumber() {
		// Returns null before setStartPeriodNumber has been called, so arithmetic on the result
		// needs a null check first.
		return startPeriodNumber;
	}

	public void setStartPeriodNumber(Integer startPeriodNumber) {
		this.startPeriodNumber = startPeriodNumber;
	}

	public Integer getEndPeriodNumber() {
		return endPeriodNumber;
	}

	public void setEndPeriodNumber(Integer endPeriodNumber) {
		this.endPeriodNumber = endPeriodNumber;
	}

	public boolean isNoShowZero() {
		return noShowZero;
	}

	public void setNoShowZero(boolean noShowZero) {
		this.noShowZero = noShowZero;
	}

	public boolean isShowdetail() {
		return showdetail;
	}

	public void setShowdetail(boolean showdetail) {
		this.showdetail = showdetail;
	}

	public Set<Long> getCostsubelementSet() {
		return costsubelementSet;
	}

	public void setCostsubelementSet(Set<Long> costsubelementSet) {
		this.costsubelementSet = costsubelementSet;
	}

	public boolean isCostsubelementHasTotal() {
		return costsubelementHasTotal;
	}

	public void setCostsubelementHasTotal(boolean costsubelementHasTotal) {
		// Stores the flag exactly as given; this class does not read it anywhere.
		this.costsubelementHasTotal = costsubelementHasTotal;
	}
}
