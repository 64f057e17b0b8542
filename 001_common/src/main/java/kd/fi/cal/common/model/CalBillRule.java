package kd.fi.cal.common.model;

import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * One calc-bill rule (cal_calbillrule) for a business bill: the bill's filters and the map from
 * cost record fields to bill fields, e.g. "owner" to "billentry.owner".
 */
public class CalBillRule {

	private String entity;
	private String calEntity;
	private long ruleId;
	/**
	 * The getter returns the list that was set, so callers may add filters to it.
	 */
	private List<QFilter> billFilters;
	private Map<String, String> calBizFieldMap;

	public void setEntity(String entity) {
		this.entity = entity;
	}

	public void setCalEntity(String calEntity) {
		this.calEntity = calEntity;
	}

	public void setRuleId(long ruleId) {
		this.ruleId = ruleId;
	}

	public List<QFilter> getBillFilters() {
		return billFilters;
	}

	public void setBillFilters(List<QFilter> billFilters) {
		this.billFilters = billFilters;
	}

	public Map<String, String> getCalBizFieldMap() {
		return calBizFieldMap;
	}

	public void setCalBizFieldMap(Map<String, String> calBizFieldMap) {
		this.calBizFieldMap = calBizFieldMap;
	}
}
