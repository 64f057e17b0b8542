/*
 * Loads a cost account for calculation: its current period, divide basis, policy and organisation.
 * It then loads the account's enabled, audited calculation ranges, keeping a range with no entries
 * apart from the ones that have entries. It also builds the same special-dimension maps that
 * CalSpDimension builds. The constructor order matters: the divide basis must be read before the
 * ranges are built, and the name must be read before the range error message. Construction throws
 * KDBizException when the account has no current period or no usable range.
 */
package kd.fi.cal.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cal.common.helper.PeriodHelper;

public class CostAccount implements Serializable {
	private static final long serialVersionUID = 6198166738021791347L;
	
	private Long id;
	private Long costAccountId;
	private Long currentPeriod;
	private String costAccountName;
	private Long calPolicyId;
	private Long calOrgId;
	
	private List<CalRange> notEmptyCalRange = new ArrayList<>();
	/**
	 * Holds one range with no entries. If several ranges have none, the last one iterated replaces
	 * the earlier ones.
	 */
	private CalRange emptyCalRange = null;
	
	private Long divideBasisID;
	private String[] divideBasis;
	
	private Map<String, String> spMaterialCaldimension = new HashMap<>();
	private Map<String,String> spMGroupCaldimension = new HashMap<>();
	
	public CostAccount(Long costAccountId) {
		// A null or zero id leaves every field null and both lists and maps empty.
		if(costAccountId==null || costAccountId==0 || costAccountId==0)
			return;
		
		this.costAccountId = costAccountId;
		DynamicObject costAccount = BusinessDataServiceHelper.loadSingleFromCache(costAccountId,
				"cal_bd_costaccount");
		DynamicObject currentPeriod =  PeriodHelper.getCurrentPeriod(costAccountId);
		// No current period means initialisation is not finished, and the error names the account.
		if (currentPeriod == null) {
			String msg = String.format(
					ResManager.loadKDString("成本账簿“%1$s”尚未结束初始化，无法参与出库核算。", "CalCulateOutParamEntry_3", "fi-calx-algox", new Object[0]),
					costAccount.getString("name"));
			throw new KDBizException(msg);
		}
		this.currentPeriod = currentPeriod.getLong("id");
		this.id = costAccount.getLong("id");
		this.costAccountName = costAccount.getString("name");
		DynamicObject divideBasisObj = costAccount.getDynamicObject("dividebasis");
		this.divideBasisID = divideBasisObj.getLong("id");
		// Split on commas with no trimming, for example "a,b" becomes ["a","b"].
		this.divideBasis = divideBasisObj.getString("dividebasis").split(",");
		this.calPolicyId = costAccount.getDynamicObject("calpolicy").getLong("id");
		this.calOrgId= costAccount.getDynamicObject("calorg").getLong("id");
		// Ranges are built only after divideBasis and costAccountName are set, because each range
		// copies the divide basis and the error message uses the name.
		initCalRanges(costAccountId);
		initSpCaldimension();
	}

	private void initCalRanges(Long costAccountId) {
		QFilter filter = new QFilter("costaccount", "=", costAccountId);
		filter.and("enable", "=", "1");
		filter.and("status", "=", "C");
		Map<Object, DynamicObject> calRangeMap = BusinessDataServiceHelper.loadFromCache("cal_bd_calrange",
				filter.toArray());
		// An account with no enabled, audited range cannot be calculated, so this fails at once.
		if (calRangeMap.isEmpty()) {
			String msg = String.format(
					ResManager.loadKDString("请检查成本账簿【%1$s】下是否存在已审核且可用的核算范围",
							"CostAccount_3", "fi-calx-algox", new Object[0]),
					costAccountName);
			throw new KDBizException(msg);
		}
		for (DynamicObject calRangeDym : calRangeMap.values()) {
			CalRange calRange = new CalRange(calRangeDym, divideBasis);
			if (calRange.isEmpty()) {
				emptyCalRange = calRange;
			} else {
				notEmptyCalRange.add(calRange);
			}
		}
	}
	
	private void initSpCaldimension() {
		QFilter filter = new QFilter("calrange.costaccount.id", "=", costAccountId);
		filter.and("enable", "=", "1");
		filter.and("status", "=", "C");
		Map<Object, DynamicObject> caldimensionMap = BusinessDataServiceHelper
				.loadFromCache("cal_bd_materialdimension", filter.toArray());
		String key;
		for (DynamicObject caldimensionMapObj : caldimensionMap.values()) {
			Object calRangeId = caldimensionMapObj.getDynamicObject("calrange").getPkValue();
			for (DynamicObject entry : caldimensionMapObj.getDynamicObjectCollection("entry")) {
				DynamicObject caldimension = entry.getDynamicObject("caldimension");
				DynamicObject material = entry.getDynamicObject("material");
				if (material != null) {
					key = calRangeId + "_" + material.getPkValue();
					spMaterialCaldimension.put(key, caldimension.getPkValue() + "@" + caldimension.getString("caldimension"));
				} else {
					DynamicObject mGroup = entry.getDynamicObject("materialgroup");
					key = calRangeId + "_" + mGroup.getString("longnumber");
					spMGroupCaldimension.put(key, caldimension.getPkValue() + "@" + caldimension.getString("caldimension"));
				}
			}
		}
	}

	/**
	 * Same lookup as CalSpDimension: an exact material key first, then the longest matching group
	 * long number within the range, or null.
	 */
	public String getSpCaldimension(String calRangeId, String materialId,
			String mGroupNo) {
		String caldimension = spMaterialCaldimension.get(calRangeId + "_" + materialId);
		if (caldimension == null) {
			if (mGroupNo == null)
				return null;
			String[] key;
			int beforeLongNoLenth = 0;
			for (Map.Entry<String, String> entry : spMGroupCaldimension.entrySet()) {
				key = entry.getKey().split("_");
				if (calRangeId.equals(key[0]) && mGroupNo.startsWith(key[1])) {
					if (beforeLongNoLenth < key[1].length()) {
						caldimension = entry.getValue();
						beforeLongNoLenth = key[1].length();
					}
				}
			}
		}
		return caldimension;
	}

	public CalRange getEmptyCalRange() {
		return emptyCalRange;
	}

	/**
	 * Returns the live list, so callers that change it change this account's ranges.
	 */
	public List<CalRange> getNotEmptyCalRange() {
		return notEmptyCalRange;
	}

	public String[] getDivideBasis() {
		return divideBasis;
	}

	public Long getCalPolicyId() {
		return calPolicyId;
	}

	public Long getCalOrgId() {
		return calOrgId;
	}

	public Long getId() {
		return id;
	}

	public String getCostAccountName() {
		return costAccountName;
	}
	
	public Long getCurrentPeriod() {
		return currentPeriod;
	}
}
