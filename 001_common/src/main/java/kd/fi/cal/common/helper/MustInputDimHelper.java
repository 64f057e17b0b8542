/*
 * Looks up, per organization, account or calculation range, which dimensions apply, and builds
 * per-storage-org lot-enablement flags for bill entries. The first three methods each take a set
 * of ids and return a map keyed by those ids. The maps hold only ids that yielded a non-empty
 * value, so callers must treat a missing key as "no dimensions". The dimension lookups read either
 * the application parameter (via ParamsHelper) or cal_bd_calrange rows. initEnableLotMap fills two
 * caller-supplied maps instead of returning one.
 */
package kd.fi.cal.common.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.util.CommonUtils;

public class MustInputDimHelper {
	
	/**
	 * Each org costs one cached parameter read; orgs whose parameter is null or empty after
	 * CommonUtils.trimComma are left out of the result.
	 */
	public static Map<Long,Set<String>> getOrgAndDiffDims(Set<Long> orgIdSet){
		Map<Long,Set<String>> orgAndDiffDimsMap=new HashMap<>(16);
		for(Long orgId:orgIdSet) {
			String diffDimString=(String) ParamsHelper.getAppParam(orgId,"diffalloccols");
			
			if(diffDimString!=null) {
				diffDimString = CommonUtils.trimComma(diffDimString);
				if(StringUtils.isEmpty(diffDimString)) {
					continue;
				}
				Set<String> diffDimSet=new HashSet<>(16);
				// Splitting on commas into a set drops repeats, so "x,y,x" yields {x, y}.
				for(String diffDim:diffDimString.split(",")) {
					diffDimSet.add(diffDim);
				}
				orgAndDiffDimsMap.put(orgId, diffDimSet);
			}
		}
		return orgAndDiffDimsMap;
	}

	public static Map<Long,Set<String>> getAccountDivideDims(Set<Long> accountIdSet){
		Map<Long,Set<String>> accountDivideDimsMap=new HashMap<>(16);
		
		// One query covers all accounts; an account may own several calrange rows, and their
		// divide dimensions are merged below.
		DataSet accountCalrangeDs=QueryServiceHelper.queryDataSet(
				"MustInputDimHelper-queryDivideDim",
				"cal_bd_calrange",
				"costaccount.id as costaccountid,dividebasis.dividebasis as dividestr",
				new QFilter("costaccount", "in", accountIdSet).toArray(), 
				null);
		
		try {
		for(Row row:accountCalrangeDs) {
			Long accountId=row.getLong("costaccountid");
			// Reuses the set already stored for this account so later rows add to, rather than
			// replace, earlier rows' dimensions.
			Set<String> divideDims=accountDivideDimsMap.get(accountId);
			if(divideDims==null) {
				divideDims=new HashSet<>(16);
			}
			String divideStr=row.getString("dividestr");
			divideStr = CommonUtils.trimComma(divideStr);
			// A row with no divide basis is skipped without touching the map, so an account whose
			// rows are all empty never appears.
			if(StringUtils.isEmpty(divideStr)) {
				continue;
			}
			for(String dim:divideStr.split(",")) {
				divideDims.add(dim);
			}
			if(!divideDims.isEmpty()) {
				accountDivideDimsMap.put(accountId, divideDims);
			}
		}
		} finally {
			// The DataSet is closed in finally so the query resource is released even if a row
			// read throws.
			accountCalrangeDs.close();
		}
		return accountDivideDimsMap;
	}
	/**
	 * Unlike the methods above, the dimension string is stored as read, without trimming or
	 * splitting; ranges with an empty string are omitted.
	 */
	public static Map<Long, String> getCalrangeDimensions(Set<Long> calrangeIdSet) {
		Map<Long,String> calrangeDimsMap=new HashMap<>(16);
		DataSet calrangeDs = QueryServiceHelper.queryDataSet("MustInputDimHelper-queryCalrange", "cal_bd_calrange",
				"id,caldimension.caldimension as dimstr", new QFilter("id", "in", calrangeIdSet).toArray(), null);
		for(Row row:calrangeDs) {
			String dimStr=row.getString("dimstr");
			if(!StringUtils.isEmpty(dimStr)) {
				calrangeDimsMap.put(row.getLong("id"), dimStr);
			}
		}
		return calrangeDimsMap;
	}
	
	
	
	
	/**
	 * 初始化私有批次参数和公有批次参数
	 * @param privateEnableLotMap  <"组织_物料",是否启用批次号>
	 * @param publiceEnableLotMap <"组织_物料",是否启用批次号>
	 * @param billInfos 单据信息
	 */
	public static void initEnableLotMap(ExtendedDataEntity[] billInfos,  Map<String, Boolean> privateEnableLotMap, Map<String, Boolean> publiceEnableLotMap) {
		// <库存组织id, 物料id集合>
		Map<Long,Set<Long>> storgMaterialsMap = new HashMap<>(16);
		// Groups every entry's material id under its storage org so each org needs only one
		// base-data query below.
		for(ExtendedDataEntity billInfo:billInfos) {
			DynamicObject bill = billInfo.getDataEntity();
			for(DynamicObject dynamicObject: bill.getDynamicObjectCollection("entryentity")) {
				Long storageorgunitId =dynamicObject.getLong("storageorgunit.id");
				Long materialId =dynamicObject.getLong("material.id");
				Set<Long> materials = storgMaterialsMap.get(storageorgunitId);
				if(materials == null) {
					materials = new HashSet<>(16);
					storgMaterialsMap.put(storageorgunitId, materials);
				}
				materials.add(materialId);
			}
		}
		for(Map.Entry<Long, Set<Long>> entry:storgMaterialsMap.entrySet()) {
            Long stoId = entry.getKey();
            Set<Long> matIds = entry.getValue();
            // Queries material inventory info as seen by this storage org, matched on the master
            // material id.
            QFilter qFilter=new QFilter("masterid","in",matIds);
            DynamicObjectCollection stockMaterialInfos =
                    BaseDataServiceHelper.queryBaseData("bd_materialinventoryinfo",stoId,qFilter,"id,masterid,createorg,enablelot");
            for(DynamicObject dynamicObject: stockMaterialInfos) {
                // masterid and createorg may come back as a referenced object or as a bare id, so
                // both are reduced to the id before use.
                Object material= dynamicObject.get("masterid");
                if(material instanceof  DynamicObject) {
                    material = ((DynamicObject)material).get("id");
                }
                Object createOrg= dynamicObject.get("createorg");
                if(createOrg instanceof  DynamicObject) {
                    createOrg = ((DynamicObject)createOrg).get("id");
                }
                // Key is "storageOrg_material", e.g. org 100 and material 200 give "100_200".
                String key =stoId + "_"+material;
                boolean enableLot= dynamicObject.getBoolean("enablelot");
                // Records created by this same storage org go to the private map, all others to
                // the public one; a later row with the same key overwrites an earlier one.
                if(stoId.equals(createOrg)) {
                     privateEnableLotMap.put(key,enableLot);
                 }else {
                     publiceEnableLotMap.put(key,enableLot);
                 }
            }
        }
    }
}
