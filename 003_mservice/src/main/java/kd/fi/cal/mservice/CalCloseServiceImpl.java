/*
 * Answers inventory's queries about close dates and period start dates. getOwnerCloseDate returns
 * three maps keyed "closeDate", "startDate" and "hasInit", each keyed by owner id. They are built
 * from leaf rows of cal_closeaccounttable and from the period data in cal_sysctrlentity for each
 * owner's cost accounts. getAcctOrgCloseDate uses the accounting-system rows to map owners to
 * accounting orgs and gives each org the latest close date among its owners.
 * getAcctPeriodStartDate gives each owner the latest current-period begin date among its cost
 * accounts, with that account's number and name.
 */
package kd.fi.cal.mservice;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.WriteLogHelper;
import kd.fi.cal.mservice.api.CalCloseService;

/**
 *提供库存关账信息的接口实现。
 */
public class CalCloseServiceImpl implements CalCloseService {

    private final static Log logger = LogFactory.getLog(CalCloseServiceImpl.class);


    public Map<String, Map<Long, Object[]>> getOwnerCloseDate(Set<Long> ownerIds) {
        logger.info("库存调用核算接口获取关账日期") ;
        Map<String,Map<Long,Object[]>> resultMap = new HashMap<>(2);
        resultMap.put("closeDate",new HashMap<>(16));
        resultMap.put("startDate",new HashMap<>(16));
        // Values in hasInit are null; only membership counts, meaning at least one of the owner's
        // cost accounts has a current period.
        resultMap.put("hasInit",new HashMap<>(16));

        // Only leaf close-table rows count. If an owner has several, the last row read replaces
        // the earlier ones in closeDate.
        QFilter ownerf = new QFilter("owner","in",ownerIds);
        ownerf.and("isleaf","=",true);
        DynamicObjectCollection coll = QueryServiceHelper.query("cal_closeaccounttable", "owner,owner.name,owner.number,closedate", new QFilter[]{ownerf});
        for (DynamicObject info : coll) {
            resultMap.get("closeDate").put(info.getLong("owner"),new Object[]{info.getDate("closedate")});
        }
        
        // The period query runs once per owner id.
        for (Long ownerId : ownerIds) 
        {
            Date maxBeginDate = null;
            String costAccountNumber = null;
            String costAccountName = null;
            
            // 获得所有账簿
            QFilter filter = new QFilter("entry.costaccount.id","in",AccountingSysHelper.getCostAccounts(Long.valueOf(ownerId.toString())));
            DataSet beginDateColl = QueryServiceHelper.queryDataSet(this.getClass().getName(),"cal_sysctrlentity","entry.costaccount.name,entry.costaccount.number,entry.startperiod.begindate as startperioddate,entry.currentperiod.begindate as crtperioddate",new QFilter[]{filter}, null);
            // The filter runs on a copy so beginDateColl stays usable for the select and sort
            // below.
            DataSet hasInitInfos = beginDateColl.copy().filter("crtperioddate <> null");
            if(!hasInitInfos.isEmpty()){
                resultMap.get("hasInit").put(ownerId, null);
            }
            hasInitInfos.close();
            
            // 选取开始期间（无当前期间取启用期间，否则取当前期间）
            beginDateColl = beginDateColl.select("entry.costaccount.name,entry.costaccount.number,case when crtperioddate = null then startperioddate else crtperioddate end as begindate");
            // 升序排列，最后一条为需要的最后的开始期间。
            beginDateColl = beginDateColl.orderBy(new String[]{"begindate"});
            // Each account's begin date is its current-period begin date, or its start-period
            // begin date when there is no current period. After the ascending sort the loop keeps
            // only the last row. For example, accounts with begin dates D1 < D2 yield D2 and the
            // D2 account's number and name.
            for (Row row: beginDateColl) {
                maxBeginDate = row.getDate("begindate");
                costAccountNumber = row.getString("entry.costaccount.number");
                costAccountName = row.getString("entry.costaccount.name");
            }
            beginDateColl.close();
            // Owners with no period rows get no startDate entry.
            if (maxBeginDate != null) {
                resultMap.get("startDate").put(ownerId, new Object[]{maxBeginDate, costAccountNumber, costAccountName});
                WriteLogHelper.writeInfoLog(logger,"ownerId："+ownerId+"maxBeginDate"+maxBeginDate.toString() );
            }
        }
        logger.info("已结束初始化的货主id：" + resultMap.get("hasInit").keySet().toString());
        return resultMap;
    }

    public Map<Long, Date> getAcctOrgCloseDate(Set<Long> acctOrgIds) {
        // The accounting-system rows decide which owners belong to each requested org; an owner
        // may belong to several orgs.
        Map<Long,Date> acctOrgIdCloseDateMap = new HashMap<>(acctOrgIds.size());
        DynamicObjectCollection accSysColl = AccountingSysHelper.getAccountingSysColls(new ArrayList<>(acctOrgIds), null);
        // key:货主， value:包含货主的核算组织
        Set<Long> ownerIds = new HashSet<>(16);
        Map<Long,Set<Long>> ownerIdAcctOrgIdsMap = new HashMap<>(acctOrgIds.size());

        for (DynamicObject accSysInfo : accSysColl) {
            Set<Long> ownerIdAcctOrgIds = ownerIdAcctOrgIdsMap.computeIfAbsent(accSysInfo.getLong("ownerid"), k -> new HashSet<>(16));
            ownerIdAcctOrgIds.add(accSysInfo.getLong("calorgid"));
            ownerIds.add(accSysInfo.getLong("ownerid"));
        }

        QFilter ownerf = new QFilter("owner","in",ownerIds);
        ownerf.and("isleaf","=",true);
        DynamicObjectCollection coll = QueryServiceHelper.query("cal_closeaccounttable", "owner,owner.name,owner.number,closedate", new QFilter[]{ownerf});

        for (DynamicObject info : coll) {
            Long ownerId = info.getLong("owner");
            // 该货主所属的核算组织
            Set<Long> ownerAcctOrgIds = ownerIdAcctOrgIdsMap.get(ownerId);
            // 库存关账日期较大的一方
            for (Long acctOrgId: ownerAcctOrgIds) {
                // Each org keeps the latest close date among its owners: owners closed at D1 < D2
                // leave D2 for their shared org. Orgs whose owners have no leaf close row are
                // absent from the result.
                Date maxCloseDate = acctOrgIdCloseDateMap.get(acctOrgId);
                if (maxCloseDate == null) {
                    acctOrgIdCloseDateMap.put(acctOrgId, info.getDate("closedate"));
                } else if (maxCloseDate.before(info.getDate("closedate"))) {
                    acctOrgIdCloseDateMap.put(acctOrgId, info.getDate("closedate"));
                }
            }
        }
        return acctOrgIdCloseDateMap;
    }

    public Map<Long, Object[]> getAcctPeriodStartDate(Set<Long> ownerIds) {
        // A null or empty input returns null, not an empty map.
        if (null == ownerIds || ownerIds.size() == 0) {
            return null;
        }
        Map<Long,Object[]> resultMap = new HashMap<>(ownerIds.size());

        for (Long ownerId : ownerIds) {
            Date maxBeginDate = null;
            String costaccountNumber = null;
            String costaccountName = null;

            // 获得所有账簿
            Long[] costAccountIds = AccountingSysHelper.getCostAccounts(ownerId);
            // Owners without cost accounts are left out of the result.
            if (costAccountIds == null  || costAccountIds.length <= 0) {
                continue;
            }

            QFilter filter = new QFilter("entry.costaccount.id","in",costAccountIds);
            DataSet beginDateColl = QueryServiceHelper.queryDataSet(this.getClass().getName(),"cal_sysctrlentity","entry.costaccount.name,entry.costaccount.number,entry.currentperiod.begindate",new QFilter[]{filter}, null);
            // 升序排列，最后一条为需要的最后的开始期间。
            beginDateColl = beginDateColl.orderBy(new String[]{"entry.currentperiod.begindate"});
            // The put runs on every row, so after the ascending sort the entry left for the owner
            // is from the row with the latest current-period begin date.
            for (Row row: beginDateColl) {
                maxBeginDate = row.getDate("entry.currentperiod.begindate");
                costaccountNumber = row.getString("entry.costaccount.number");
                costaccountName = row.getString("entry.costaccount.name");
                Object[] result = {maxBeginDate,costaccountNumber,costaccountName};
                resultMap.put(ownerId,result);
            }
            beginDateColl.close();
        }
        return resultMap;
    }
}
