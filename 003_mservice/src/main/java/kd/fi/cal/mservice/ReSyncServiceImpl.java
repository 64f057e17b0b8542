/*
 * Decides which business bills may not have their costing results resynchronized, returning a map
 * from business bill id to the reason; bills absent from the map pass. doCheck runs the checks in
 * a fixed order: split, voucher and past-period checks from one cost-record query, then an
 * optional valuation-method check, then fee estimate and fee share, then revaluation adjustment
 * bills. Before each later stage, bills that already have a message are removed from the caller's
 * bizBillIds collection, so each stage only queries bills that are still clean. Most queries only
 * look at cost records whose cost account is enabled.
 */
package kd.fi.cal.mservice;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.mservice.api.IReSyncService;

/**
 * 核算结果重新同步服务接口
 */
public class ReSyncServiceImpl implements IReSyncService {


    /**
     * Null or empty input returns an empty map without any query. Otherwise the result is
     * doCheck's map, with one message per rejected bill; formId is not read here.
     */
    @Override
    public Map<Long, String> check(String formId, Collection<Long> bizBillIds, Map params) {
        //返回的结果
        Map<Long, String> checkBillIdMsgMap = new HashMap<>(16);

        if (bizBillIds == null || bizBillIds.isEmpty()) {
            return checkBillIdMsgMap;
        }
        checkBillIdMsgMap = doCheck(bizBillIds, params);

        return checkBillIdMsgMap;
    }

    private Map<Long, String> checkAcctType(Collection<Long> bizBillIds) {
        // 实时加权平均法的单据id和成本账簿名称
        Map<Long, String> realTimeBizBillIdAcctNameMap = new HashMap<>(16);
        if (bizBillIds.isEmpty()) {
            return realTimeBizBillIdAcctNameMap;
        }
        // Matches cost records for the given bills that have status "C", an enabled account, and
        // any entry valued by moving average, FIFO or standard cost. The result maps each bill id
        // to its account names joined by "、".
        QFilter bizBillIdF = new QFilter("bizbillid", "in", bizBillIds);
        QFilter billStatusF = new QFilter("billstatus", "=", "C");
        QFilter acctF = new QFilter("entry.accounttype", "in", new String[]{AccountTypeEnum.MOVE_ADD_AVERAGE.getValue(), AccountTypeEnum.FIN_FOUT.getValue(), AccountTypeEnum.STANDARDCOST.getValue()});
        QFilter acctEnableF = new QFilter("costaccount.enable", "=", "1");
        try (DataSet costRecordDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord", "bizbillid,costaccount.name",
                new QFilter[]{bizBillIdF, billStatusF, acctF, acctEnableF}, null)) {
            // A bill can return several rows, one per record and possibly per matching entry, so
            // names are merged per bill instead of overwritten.
            for (Row row : costRecordDs) {
                String acctName = realTimeBizBillIdAcctNameMap.get(row.getLong("bizbillid"));
                if (acctName == null) {
                    acctName = row.getString("costaccount.name");
                } else {

                    // Wrapping both sides in the separator makes this a whole-name test. With
                    // names "A、AB" and a new name "B", it searches "、A、AB、" for "、B、", finds
                    // nothing, and appends B. A plain contains would have matched "AB" and dropped
                    // B.
                    if (!("、" + acctName + "、").contains("、" + row.getString("costaccount.name") + "、")) {
                        acctName = acctName + "、" + row.getString("costaccount.name");
                    }
                }
                realTimeBizBillIdAcctNameMap.put(row.getLong("bizbillid"), acctName);
            }
        }
        return realTimeBizBillIdAcctNameMap;
    }

    /**
     * 执行检查
     *
     * @param bizBillIds 待检查的业务单据id
     * @param params     检查参数
     * @return 检查结果
     */
    private Map<Long, String> doCheck(Collection<Long> bizBillIds, Map params) {
        Map<Long, String> checkBillIdMsgMap = new HashMap<>(16);
        // 核算成本记录ID-核算期间
        Map<Long, Integer> costRecordIdPeriodMap = new HashMap<>(16);
        Map<Long, Long> costRecordIdAcctIdMap = new HashMap<>(16);
        Map<Long, Long> costRecordIdBizBillIdMap = new HashMap<>(16);
        Map<Long, String> costRecordIdAcctNameMap = new HashMap<>(16);

        // The messages are loaded once per call. acctMsg and acctNameMsg take two placeholders:
        // the joined account names and one of the reason messages above.
        String splitBillMsg = ResManager.loadKDString("核算成本记录已被拆单，不允许重新同步。", "ReSyncServiceImpl_0", "fi-cal-mservice", new Object[0]);
        String voucherMsg = ResManager.loadKDString("核算成本记录已生成凭证，不允许重新同步。", "ReSyncServiceImpl_1", "fi-cal-mservice", new Object[0]);
        String beforePeriodMsg = ResManager.loadKDString("往期单据不允许重新同步。", "ReSyncServiceImpl_2", "fi-cal-mservice", new Object[0]);
        String realMatMsg = ResManager.loadKDString("存在实时移动加权平均法、先进先出计价法、标准成本法核算的物料，不允许重新同步。", "ReSyncServiceImpl_3", "fi-cal-mservice", new Object[0]);
        String acctMsg = ResManager.loadKDString("成本账簿：【%1$s】已结账，%2$s", "ReSyncServiceImpl_10", "fi-cal-mservice", new Object[0]);
        String acctNameMsg = ResManager.loadKDString("成本账簿：【%1$s】，%2$s", "ReSyncServiceImpl_11", "fi-cal-mservice", new Object[0]);

        QFilter idF = new QFilter("bizbillid", "in", bizBillIds);
        // Records created by splitting are left out. Only source records are checked, and a source
        // record that was split is caught by the issplit test below.
        QFilter isSpritCreateF = new QFilter("issplitcreate", "=", Boolean.FALSE);
        QFilter acctEnableF = new QFilter("costaccount.enable", "=", "1");
        // 已生成凭证的单据id和成本账簿名称
        Map<Long, String> isVoucherBizBillIdAcctNameMap = new HashMap<>(16);
        try (DataSet costRecordDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
                "id,bizbillid,issplit,isvoucher,costaccount,period," +
                        "period.periodyear periodyear, period.periodnumber periodnumber,costaccount.name",
                new QFilter[]{idF, isSpritCreateF, acctEnableF}, null)) {

            for (Row row : costRecordDs) {

                // A split record marks its bill and skips the voucher and period checks. A later
                // row for the same bill can still overwrite this message, so the final text
                // depends on row order.
                if (row.getBoolean("issplit")) {
                    checkBillIdMsgMap.put(row.getLong("bizbillid"), splitBillMsg);
                    continue;
                }

                // Voucher rows keep appending the account name for the bill without removing
                // duplicates. Each row rewrites the bill's message with the names gathered so far.
                if (row.getBoolean("isvoucher")) {
                    Long bizBillId = row.getLong("bizbillid");
                    String acctName = isVoucherBizBillIdAcctNameMap.get(bizBillId);
                    if (acctName == null) {
                        acctName = row.getString("costaccount.name");
                    } else {
                        acctName = acctName + "、" + row.getString("costaccount.name");
                    }
                    isVoucherBizBillIdAcctNameMap.put(bizBillId, acctName);
                    checkBillIdMsgMap.put(bizBillId, String.format(acctNameMsg, acctName, voucherMsg));
                    continue;
                }

                // The period is encoded as year*100+number so plain integer comparison orders
                // periods. Year 5, period 12 gives 512, which is less than year 6, period 1 at
                // 601. Only records that are neither split nor vouchered reach these maps.
                costRecordIdPeriodMap.put(row.getLong("id"), row.getInteger("periodyear") * 100 + row.getInteger("periodnumber"));
                costRecordIdAcctIdMap.put(row.getLong("id"), row.getLong("costaccount"));
                costRecordIdBizBillIdMap.put(row.getLong("id"), row.getLong("bizbillid"));
                costRecordIdAcctNameMap.put(row.getLong("id"), row.getString("costaccount.name"));
            }
        }
        // 查成本账簿的期间
        // 判断单据期间是否早于账簿期间
        Map<Long, DynamicObject> acctPeriods = PeriodHelper.getSysPeriods(new HashSet<>(costRecordIdAcctIdMap.values()));
        Map<Long, String> befordBizBillIdAcctNameMap = new HashMap<>(16);
        for (Map.Entry<Long, Long> costRecordIdAcctId : costRecordIdAcctIdMap.entrySet()) {
            // 单据期间
            Integer billPeriod = costRecordIdPeriodMap.get(costRecordIdAcctId.getKey());
            // 账簿期间
            DynamicObject acctPeriodDyc = acctPeriods.get(costRecordIdAcctId.getValue());
            if (acctPeriodDyc == null) {
                continue;
            }
            int acctPeriod = acctPeriodDyc.getInt("periodyear") * 100 + acctPeriodDyc.getInt("periodnumber");
            // A record whose period is earlier than its account's current period marks its bill
            // with acctMsg. Account names are collected per bill across all such records.
            if (billPeriod < acctPeriod) {
                Long bizBillId = costRecordIdBizBillIdMap.get(costRecordIdAcctId.getKey());
                String acctName = befordBizBillIdAcctNameMap.get(bizBillId);

                if (acctName == null) {
                    acctName = costRecordIdAcctNameMap.get(costRecordIdAcctId.getKey());
                } else {
                    acctName = acctName + "、" + costRecordIdAcctNameMap.get(costRecordIdAcctId.getKey());
                }
                befordBizBillIdAcctNameMap.put(bizBillId,
                        acctName);
                checkBillIdMsgMap.put(bizBillId, String.format(acctMsg, acctName, beforePeriodMsg));
            }
        }

        // 存在实时移动加权平均法、先进先出计价法、标准成本法核算的物料 不允许同步
        boolean checkAcctType = true;
        // The check is skipped only when params maps "nocheckacct" to the exact String "TRUE". A
        // Boolean true or the string "true" does not match, so the check still runs.
        if (params != null && "TRUE".equals(params.get("nocheckacct"))) {
            checkAcctType = false;
        }
        if (checkAcctType) {
            // removeAll changes the collection the caller passed in, so it must be modifiable.
            // Removing already-flagged bills means the valuation query only covers bills without a
            // message, and its results never overwrite an earlier message.
            bizBillIds.removeAll(checkBillIdMsgMap.keySet());
            // 过滤已填错误信息的单据id
            Map<Long, String> realTimeBizBillIdAcctNameMap = checkAcctType(bizBillIds);
            for (Map.Entry<Long, String> bizBillIdAcctName : realTimeBizBillIdAcctNameMap.entrySet()) {
                checkBillIdMsgMap.put(bizBillIdAcctName.getKey(), String.format(acctNameMsg, bizBillIdAcctName.getValue(), realMatMsg));
            }
        }
        // 存在估算或已分摊的成本记录，不允许重新同步
        bizBillIds.removeAll(checkBillIdMsgMap.keySet());
        // Each stage only adds messages for bills still in the collection, so a reason set by an
        // earlier stage is kept.
        checkFeeOrShare(bizBillIds, checkBillIdMsgMap);

        // 单据存在重估调价的成本调整单，不允许重新同步
        bizBillIds.removeAll(checkBillIdMsgMap.keySet());
        // After this call the collection still holds bills flagged by this last check, because no
        // removeAll follows it.
        checkCostestimatebill(bizBillIds, checkBillIdMsgMap);

        return checkBillIdMsgMap;
    }


    /**
     * 检查费用暂估与费用分摊
     */
    private void checkFeeOrShare(Collection<Long> bizBillIds, Map<Long, String> checkBillIdMsgMap) {
        if (bizBillIds.isEmpty()) {
            return;
        }

        String hasEsMsg = ResManager.loadKDString("单据已费用暂估，不允许重新同步。", "ReSyncServiceImpl_4", "fi-cal-mservice", new Object[0]);
        String hasShareMsg = ResManager.loadKDString("单据已费用分摊，不允许重新同步。", "ReSyncServiceImpl_5", "fi-cal-mservice", new Object[0]);

        // Full cost records are loaded here, including entries and both sub-entry tables, because
        // the later match walks each entry's sub-entries. A query of fields alone would not give
        // that nested structure.
        QFilter acctEnableF = new QFilter("costaccount.enable", "=", "1");
        // 查询所有核算结果，并获得bizbillentryid
        DynamicObject[] costrecords = BusinessDataServiceHelper.load("cal_costrecord",
                "id,billno,bizbillid,entry.bizbillentryid,subentryentity.id,subentryentityest.id",
                new QFilter("bizbillid", "in", bizBillIds).and(acctEnableF).toArray());
        // Record ids key the two adjustment-bill queries. Business bill entry ids key the
        // fee-share record query.
        Set<Object> costRecordIdSet = new HashSet<>(costrecords.length);
        Set<Long> bizbillentryidSet = new HashSet<>(16);
        for (DynamicObject costrecord : costrecords) {
            // 核算成本记录id
            costRecordIdSet.add(costrecord.getPkValue());
            DynamicObjectCollection entrys = costrecord.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                // 业务单据分录id
                bizbillentryidSet.add(entry.getLong("bizbillentryid"));
            }
        }
        // 费用暂估：费用暂估单据
        Set<Long> hasEsCRIds = new HashSet<>(4);
        // Collects cost record ids that appear in the entries of fee-estimate adjustment bills
        // with an enabled account.
        try (DataSet hasEsDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cal_costadjustbill", "entryentity.invbillid",
                new QFilter("entryentity.invbillid", "in", costRecordIdSet)
                        .and("createtype", "=", CostAdjustBilCreateTypeEnum.FEE_ESTIMATE.getValue())
                        .and(acctEnableF).toArray(), null)) {
            for (Row row : hasEsDataSet) {
                hasEsCRIds.add(row.getLong("entryentity.invbillid"));
            }
        }

        // 费用分摊：费用分摊单据
        Set<Long> hasShareCRIds = new HashSet<>(4);
        // This query is the same as the one above but for fee-share adjustment bills. A hit marks
        // the whole record, not one entry.
        try (DataSet hasShareDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cal_costadjustbill", "entryentity.invbillid",
                new QFilter("entryentity.invbillid", "in", costRecordIdSet)
                        .and("createtype", "=", CostAdjustBilCreateTypeEnum.FEE_SHARE.getValue())
                        .and(acctEnableF).toArray(), null)) {
            for (Row row : hasShareDataSet) {
                hasShareCRIds.add(row.getLong("entryentity.invbillid"));
            }
        }

        // 费用分摊记录中作为主单据的业务单据分录
        Set<Long> hasShareBizEntryIds = new HashSet<>(4);
        // Collects business bill entries that appear as the main bill in fee-share records. This
        // query has no account filter.
        try (DataSet shareEntryDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cal_feeshare_newrecord", "entry.bizbillentryid",
                new QFilter("entry.bizbillentryid", "in", bizbillentryidSet)
                        .and("entry.ismianbill", "=", "1")
                        .toArray(), null)) {
            for (Row row : shareEntryDataSet) {
                hasShareBizEntryIds.add(row.getLong("entry.bizbillentryid"));
            }
        }

        // Within each entry, a main-bill share hit sets the share message and skips the other
        // tests. Otherwise the estimate test runs first and the share test second, so share
        // overwrites estimate when both hold. A later entry or record of the same bill can still
        // overwrite an earlier message.
        for (DynamicObject costrecord : costrecords) {
            // 核算成本记录id
            Long costrecordid = costrecord.getLong("id");
            DynamicObjectCollection entrys = costrecord.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                // 业务单据分录id
                Long bizbillentryid = entry.getLong("bizbillentryid");
                if (hasShareBizEntryIds.contains(bizbillentryid)) {
                    checkBillIdMsgMap.put(costrecord.getLong("bizbillid"), hasShareMsg);
                    continue;
                }
                DynamicObjectCollection estimateEntry = entry.getDynamicObjectCollection("subentryentityest");//核算结果分录中的费用暂估成本结果表
                DynamicObjectCollection divideEntry = entry.getDynamicObjectCollection("subentryentity");//核算结果分录中的分摊结果表
                // The estimate message is set when the entry has estimate sub-rows, or when any
                // adjustment bill references the record.
                if ((estimateEntry != null && !estimateEntry.isEmpty()) || hasEsCRIds.contains(costrecordid)) {
                    checkBillIdMsgMap.put(costrecord.getLong("bizbillid"), hasEsMsg);
                }
                if ((divideEntry != null && !divideEntry.isEmpty()) || hasShareCRIds.contains(costrecordid)) {
                    checkBillIdMsgMap.put(costrecord.getLong("bizbillid"), hasShareMsg);
                }
            }
        }
    }

    /**
     * 检查单据是否存在重估调价的成本调整单
     */
    private void checkCostestimatebill(Collection<Long> bizBillIds, Map<Long, String> checkBillIdMsgMap) {
        if (bizBillIds.isEmpty()) {
            return;
        }
        String costestimateBillMsg = ResManager.loadKDString("存在重估调价的成本调整单，不允许重新同步。"
                , "ReSyncServiceImpl_9", "fi-cal-mservice", new Object[0]);

        QFilter acctEnableF = new QFilter("costaccount.enable", "=", "1");
        // 单据对应的核算成本记录id
        DynamicObject[] costrecords = BusinessDataServiceHelper.load("cal_costrecord",
                "id,bizbillid", new QFilter("bizbillid", "in", bizBillIds).and(acctEnableF).toArray());
        if (costrecords != null && costrecords.length > 0) {
            // 核算成本记录id
            Set<Object> costRecordIdSet = new HashSet<>(costrecords.length);
            for (DynamicObject costrecord : costrecords) {
                costRecordIdSet.add(costrecord.getPkValue());
            }
            // 查询是否存在重估调价单据的核算成本记录id
            Set<Long> costestimateBillIds = new HashSet<>(16);
            // The record set is not empty here because the branch above requires at least one
            // record. The guard keeps an empty "in" list out of the query.
            if (costRecordIdSet.size() > 0) {//保险校验
                // Loads revaluation price adjustment bills that reference these records. Every
                // entry of those bills is read below, so ids of records outside this call can
                // enter the set.
                DynamicObject[] costadjustbills = BusinessDataServiceHelper.load("cal_costadjustbill",
                        "entryentity.invbillid",
                        new QFilter("entryentity.invbillid", "in", costRecordIdSet)
                                .and("createtype", "=", CostAdjustBilCreateTypeEnum.PUR_ADJUSTESTIMATE.getValue())
                                .and(acctEnableF).toArray());
                if (costadjustbills != null && costadjustbills.length > 0) {
                    for (DynamicObject costadjustbill : costadjustbills) {
                        for (DynamicObject adjustEntry : costadjustbill.getDynamicObjectCollection("entryentity")) {
                            Long costRecordId = adjustEntry.getLong("invbillid");
                            costestimateBillIds.add(costRecordId);
                        }
                    }
                }
            }
            // 匹配结果信息
            if (costestimateBillIds.size() > 0) {
                // Matching goes back through the loaded records, so only records of the bills
                // being checked mark their bill. Ids picked up from unrelated entries match
                // nothing and are ignored.
                for (DynamicObject costrecord : costrecords) {
                    Long id = costrecord.getLong("id");
                    Long bizbillid = costrecord.getLong("bizbillid");
                    if (costestimateBillIds.contains(id)) {
                        checkBillIdMsgMap.put(bizbillid, costestimateBillMsg);
                    }
                }
            }
        }
    }
}
