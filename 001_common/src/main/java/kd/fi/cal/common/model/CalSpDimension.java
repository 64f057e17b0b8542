/*
 * Loads, for one cost account, the enabled and audited material-dimension records and indexes each
 * special calculation dimension as "id@dimension". The key is the range id plus either the
 * material id or the material group long number. getSpCaldimension uses the exact material key
 * first. Failing that, it uses the longest group long number that prefixes the given group number.
 */
package kd.fi.cal.common.model;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CalSpDimension {
	private Long costAccountId;
	
	private Map<String, String> spMaterialCaldimension = new HashMap<>();
	private Map<String,String> spMGroupCaldimension = new HashMap<>();

	public CalSpDimension(Long costAccountId) {
		// A null or zero id leaves both maps empty, so every lookup returns null.
		if(costAccountId==null || costAccountId==0 || costAccountId==0)
			return;
		this.costAccountId = costAccountId;
		initSpCaldimension();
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
				// Entries with a material go to the material map. All others are keyed by the
				// material group's long number.
				if (material != null) {
					key = calRangeId + "_" + material.getPkValue();
					spMaterialCaldimension.put(key, caldimension.getPkValue() + "@" + caldimension.getString("caldimension"));
				} else {
					DynamicObject mGroup = entry.getDynamicObject("materialgroup");
					key = calRangeId + "_" + mGroup.getString("longnumber");
					spMGroupCaldimension.put(key,caldimension.getPkValue() + "@" + caldimension.getString("caldimension"));
				}
			}
		}
	}
	
	public String getSpCaldimension(String calRangeId, String materialId,
			String mGroupNo) {
		String caldimension = spMaterialCaldimension.get(calRangeId + "_" + materialId);
		if (caldimension == null) {
			// With no material match and no group number there is nothing to fall back on.
			if (mGroupNo == null)
				return null;
			String[] key;
			int beforeLongNoLenth = 0;
			for (Map.Entry<String, String> entry : spMGroupCaldimension.entrySet()) {
				key = entry.getKey().split("_");
				// Example: range 5 has groups "01" and "0102", and mGroupNo is "010203". Both are
				// prefixes, and "0102" wins because it is longer. Between equal lengths, the first
				// one iterated is kept, because the test is strictly greater.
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
}
