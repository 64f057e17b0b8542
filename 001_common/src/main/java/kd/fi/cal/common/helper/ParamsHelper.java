/*
 * Reads calculation settings: cached application parameters for an org, and flags held on cost
 * accounts and their cost policies. getAppParam is the shared entry point for parameter lookups,
 * used here by getMultifactoryaccountByCalOrg. The other methods query cal_bd_costaccount,
 * following its calpolicy link into cal_bd_calpolicy or reading the linked policy field in the
 * same query. getCostTypeByOrg instead groups cal_bd_costtypeorg rows by account and org. Disabled
 * or missing cost accounts are never part of a result: the boolean methods return false for them,
 * and the map methods simply omit them.
 */
package kd.fi.cal.common.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 参数帮助类
 *
 */
public class ParamsHelper {

    /**
     * Builds the parameter lookup from a fixed application id and type plus the given org, and
     * returns the raw cached value; callers in this class treat null as "not set".
     */
    public static Object getAppParam(long calOrg, String key) {
        AppParam appParam=new AppParam("/KIUHEXROK3D","10",calOrg,0l);

        Object paramObj = SystemParamServiceHelper.loadAppParameterFromCache(appParam, key);

        return paramObj;
    }

    /**
     * 成本要素
     */
    @Deprecated
    public static boolean getCalByCostElement(long calOrgId){
        // Only enabled cost accounts of the calculation org are considered; with none, the method
        // falls through to false.
        QFilter q = new QFilter("calorg", "=", calOrgId)
                .and("enable", "=", '1') ;
        DynamicObjectCollection costAccounts = QueryServiceHelper.query("cal_bd_costaccount",
                "id,name,calorg,calsystem,calpolicy,calpolicy.currency,dividebasis,ismainaccount,enable", q.toArray());
        DynamicObject mainCostAccount = null;
        if (costAccounts!=null && !costAccounts.isEmpty()) {
             // Defaults to the first account and replaces it with the first one flagged as main,
             // so the main account wins when present.
             mainCostAccount = costAccounts.get(0);
            for (DynamicObject costAccount : costAccounts) {
                if (costAccount.getBoolean("ismainaccount")) {
                    mainCostAccount = costAccount;
                    break;
                }
            }

            // The chosen account's cost policy decides whether costing is by cost element.
            Long calPolicyId = mainCostAccount.getLong("calpolicy");
            QFilter q1 = new QFilter("id", "=", calPolicyId);
            DynamicObject calPolicy = QueryServiceHelper.queryOne("cal_bd_calpolicy"
                    , "name,number,calbycostelement"
                    ,q1.toArray());
            return calPolicy.getBoolean("calbycostelement");
        }
        return false;
    }

    public static boolean getCostElementByCostAccount(long costAccountId) {
        // A disabled account is filtered out here, so it returns false just like an unknown id.
        QFilter q = new QFilter("id", "=", costAccountId)
                .and("enable", "=", '1') ;

        DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount",
                "id,name,calorg,calsystem,calpolicy,calpolicy.currency,dividebasis,ismainaccount,enable", q.toArray());

        if (costAccount==null) {
            return false;
        }

        Long calPolicyId = costAccount.getLong("calpolicy");
        QFilter q1 = new QFilter("id", "=", calPolicyId);
        DynamicObject calPolicy = QueryServiceHelper.queryOne("cal_bd_calpolicy"
                , "name,number,calbycostelement"
                ,q1.toArray());
        return calPolicy.getBoolean("calbycostelement");
    }

    /**
     * 是否多工厂核算体系
     */
    public static Map<Long, Boolean> getIsMultifactoryByCostAccount(Set<Long> costAccountIds){
        // Null or empty input returns an empty map without querying.
        if(costAccountIds==null || costAccountIds.isEmpty()){
            return new HashMap<>(0);
        }
        Map<Long, Boolean> result = new HashMap<>(costAccountIds.size());

        QFilter q = new QFilter("id", "in", costAccountIds)
                .and("enable", "=", '1') ;

        // The policy flag is read through the calpolicy reference in the same query, so no second
        // lookup per account is needed.
        DynamicObjectCollection costAccounts = QueryServiceHelper.query("cal_bd_costaccount",
                "id,calpolicy.multifactoryaccount", q.toArray());

        for (DynamicObject costAccount : costAccounts) {
            result.put(costAccount.getLong("id"), costAccount.getBoolean("calpolicy.multifactoryaccount"));
        }

        return result;

    }



    /**
     * 获取成本类型和其他相关信息
     */
    public static Map<String, Set<DynamicObject>> getCostTypeByOrg(Set<Long> orgIds){
        if(orgIds==null || orgIds.isEmpty()){
            return new HashMap<>(0);
        }
        Map<String, Set<DynamicObject>> result = new HashMap<>(orgIds.size());

        // An org id matches a row through either its storage org or its calculation org.
        QFilter orgFilter = new QFilter("storageorgunit", "in", orgIds);
        orgFilter.or("calorg", "in", orgIds);
        // Only rows with business status "1" are returned.
        QFilter baseFilter = new QFilter("bizstatus", "=","1");

        DynamicObjectCollection costTypeOrgs = QueryServiceHelper.query("cal_bd_costtypeorg",
                "id,costaccount.id,calorg.id,storageorgunit.id,costtype.id,costtype.currency.amtprecision,effectdate,invaliddate", new QFilter[]{orgFilter, baseFilter});
        for (DynamicObject costTypeOrg : costTypeOrgs) {
            String key = costTypeOrg.getString("costaccount.id");
            // Key is the account id, then "@", then the storage org when one is set (id above
            // zero), otherwise the calculation org. For example, account 10 with no storage org
            // and calc org 5 gives "10@5". Rows sharing a key are collected into one set.
            if(costTypeOrg.getLong("storageorgunit.id")>0){
                key=key+"@"+costTypeOrg.getLong("storageorgunit.id");
            }else{
                key=key+"@"+costTypeOrg.getLong("calorg.id");
            }
            if(result.containsKey(key)){
                result.get(key).add(costTypeOrg);
            }else{
                Set<DynamicObject> costTypeOrgSet = new HashSet<>();
                costTypeOrgSet.add(costTypeOrg);
                result.put(key, costTypeOrgSet);
            }
        }

        return result;
    }

    /**
     * Returns false when the parameter is unset; otherwise the stored value is expected to be a
     * Boolean and is cast directly.
     */
    public static boolean getMultifactoryaccountByCalOrg(Long calorgid) {
        Object multifactoryaccount = getAppParam(calorgid, "multifactoryaccount");
        if(null == multifactoryaccount){
            return false;
        }else{
            return (Boolean) multifactoryaccount;
        }
    }
}
