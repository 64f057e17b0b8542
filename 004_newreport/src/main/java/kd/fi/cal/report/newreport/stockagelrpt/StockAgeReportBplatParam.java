/*
 * Carries the stock age report's choices and lookups to its map and group functions: per-org
 * difference allocation switches, per-cost-account local currencies, and per-currency amount
 * precisions with defaults for both. It also holds the cost accounts, orgs, cut-off date, balance
 * cost types and two display switches. The three maps and the material id set start empty rather
 * than null, so readers need no null checks. The cost account, org and cost type sets and the date
 * stay null until set.
 */
package kd.fi.cal.report.newreport.stockagelrpt;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cal.report.newreport.base.CalBaseRptParam;

/**
 * 库龄报表参数。映射函数持有本对象，所以可序列化。
 */
public class StockAgeReportBplatParam extends CalBaseRptParam implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 核算组织是否分摊差异
	 */
	private Map<Long, Boolean> containDiffermap = new HashMap<>(16);

	/**
	 * 成本账簿本位币
	 */
	private Map<Long, Long> costAccountCurrencyMap = new HashMap<>(16);

	/**
	 * 币别金额精度
	 */
	private Map<Long, Integer> currencyAmtprecisionMap = new HashMap<>(16);

	/**
	 * 默认本位币
	 */
	private DynamicObject localcurrency;

	/**
	 * 默认金额精度
	 */
	private Integer amountPrecision;

	/**
	 * 余额中的物料
	 */
	private Set<Long> balanceMaterialIds = new HashSet<>(16);

	/**
	 * 成本账簿
	 */
	private Set<Long> costaccountIdSet;

	/**
	 * 核算组织
	 */
	private Set<Long> calOrgIdSet;

	/**
	 * 截止日期
	 */
	private Date endDate;

	/**
	 * 余额的成本类型
	 */
	private Set<Long> balanceCostTypeIds;

	/**
	 * 仅显示合计行
	 */
	private boolean onlyShowSumRow;

	/**
	 * 按物料分类合计
	 */
	private boolean materialClassSum;

	public Map<Long, Boolean> getContainDiffermap() {
		return containDiffermap;
	}

	/**
	 * Must not be set to null: CalBalPerPeriodEndMapFunction calls get on it and
	 * isAllContainDifferFalseCalOrg calls values on it.
	 */
	public void setContainDiffermap(Map<Long, Boolean> containDiffermap) {
		this.containDiffermap = containDiffermap;
	}

	/**
	 * Keyed by cost account id; a missing account falls back to the local currency's id.
	 */
	public Map<Long, Long> getCostAccountCurrencyMap() {
		return costAccountCurrencyMap;
	}

	public void setCostAccountCurrencyMap(Map<Long, Long> costAccountCurrencyMap) {
		this.costAccountCurrencyMap = costAccountCurrencyMap;
	}

	/**
	 * Keyed by currency id; a missing currency falls back to amountPrecision.
	 */
	public Map<Long, Integer> getCurrencyAmtprecisionMap() {
		return currencyAmtprecisionMap;
	}

	public void setCurrencyAmtprecisionMap(Map<Long, Integer> currencyAmtprecisionMap) {
		this.currencyAmtprecisionMap = currencyAmtprecisionMap;
	}

	/**
	 * Must be set before CalBalPerPeriodEndMapFunction is built, since its constructor reads this
	 * object's id as the fallback currency.
	 */
	public DynamicObject getLocalcurrency() {
		return localcurrency;
	}

	public void setLocalcurrency(DynamicObject localcurrency) {
		this.localcurrency = localcurrency;
	}

	/**
	 * May be null; rows whose currency has no precision in the map then get a null precision.
	 */
	public Integer getAmountPrecision() {
		return amountPrecision;
	}

	public void setAmountPrecision(Integer amountPrecision) {
		this.amountPrecision = amountPrecision;
	}

	/**
	 * There is no setter; callers fill the returned set in place, and it is the very set this
	 * parameter holds.
	 */
	public Set<Long> getBalanceMaterialIds() {
		return balanceMaterialIds;
	}

	public Set<Long> getCostaccountIdSet() {
		return costaccountIdSet;
	}

	public void setCostaccountIdSet(Set<Long> costaccountIdSet) {
		this.costaccountIdSet = costaccountIdSet;
	}

	public Set<Long> getCalOrgIdSet() {
		return calOrgIdSet;
	}

	public void setCalOrgIdSet(Set<Long> calOrgIdSet) {
		this.calOrgIdSet = calOrgIdSet;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public Set<Long> getBalanceCostTypeIds() {
		return balanceCostTypeIds;
	}

	public void setBalanceCostTypeIds(Set<Long> balanceCostTypeIds) {
		this.balanceCostTypeIds = balanceCostTypeIds;
	}

	public boolean isOnlyShowSumRow() {
		return onlyShowSumRow;
	}

	public void setOnlyShowSumRow(boolean onlyShowSumRow) {
		this.onlyShowSumRow = onlyShowSumRow;
	}

	public boolean isMaterialClassSum() {
		return materialClassSum;
	}

	public void setMaterialClassSum(boolean materialClassSum) {
		this.materialClassSum = materialClassSum;
	}
}
