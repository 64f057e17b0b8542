/*
 * Drives cost record changes for a batch of bills of one entity type while they are locked.
 * handle() locks the bills and drops those that fail to lock. Then, by action, it deletes existing
 * cost records, creates new ones from the matching bill rules, or hands write-off actions to
 * WfHelper; re-sync deletes and then creates. Every per-bill problem goes into errorBillIdMsgMap,
 * so getResult() and getErrorBillIdMsgMap() are meant to be read after handle(). When the new
 * balance model is on, both deletion and creation run updatebal on the affected record ids.
 */
package kd.fi.cal.business.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.business.balance.BalanceOpInvoker;
import kd.fi.cal.business.helper.DomainBalHelper;
import kd.fi.cal.business.process.ErrorMsg;
import kd.fi.cal.business.wf.WfHelper;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.helper.CalBillRuleHelper;
import kd.fi.cal.common.model.CalBillRule;

/**
 * 业务单据同步核算处理：审核按核算单据生成规则生成核算成本记录（每个成本账簿一张），反审核删除核算成本记录，
 * 重新同步先删后生成，核销操作按核销记录拆分核算成本记录。单据先加锁，锁定失败的单据不处理。
 */
public class CalProcessHandle {

    private static final String COSTRECORD = "cal_costrecord";

    /**
     * Compared against ActionEnum values to choose between delete, create and write-off.
     */
    private final String actionName;
    private final DynamicObject[] bills;
    /**
     * Filled by the lock step, deleteCostRecords and createCostRecords. A later error for the same
     * bill replaces an earlier one.
     */
    private final Map<Long, ErrorMsg> errorBillIdMsgMap = new HashMap<>(16);

    public CalProcessHandle(String actionName, Map params, DynamicObject[] bills) {
        this.actionName = actionName;
        this.bills = bills;
    }

    public void handle() {
        if (bills == null || bills.length == 0) {
            return;
        }
        // Try-with-resources closes the lock helper when handle() returns or throws, including the
        // early return when no bill could be locked.
        try (SyncLockHelper syncLockHelper = new SyncLockHelper(actionName, bills)) {
            for (ErrorMsg error : syncLockHelper.lock()) {
                errorBillIdMsgMap.put(error.getBillId(), error);
            }
            // The entity name is taken from the first bill, so all bills must be of the same
            // entity type.
            String entity = bills[0].getDataEntityType().getName();
            Set<Long> billIds = new HashSet<>(16);
            for (DynamicObject bill : bills) {
                if (!errorBillIdMsgMap.containsKey(bill.getLong("id"))) {
                    billIds.add(bill.getLong("id"));
                }
            }
            if (billIds.isEmpty()) {
                return;
            }
            // Re-sync runs both branches in order, delete first. createCostRecords then finds no
            // records for bills whose old records were removed. A bill that kept a voucher record
            // still has a record and is skipped during creation.
            boolean isReSync = ActionEnum.RESYNC.getValue().equals(actionName);
            if (isReSync || ActionEnum.UN_AUDIT.getValue().equals(actionName)) {
                deleteCostRecords(entity, billIds);
            }
            if (isReSync || ActionEnum.AUDIT.getValue().equals(actionName)) {
                createCostRecords(entity, billIds);
            } else if (ActionEnum.PUR_WRITEOFF.getValue().equals(actionName) || ActionEnum.SALE_WRITEOFF.getValue().equals(actionName)) {
                new WfHelper().invokeBatchWfByIds(actionName, entity, billIds);
            }
        }
    }

    /**
     * 删除单据的核算成本记录，已生成凭证的不删除；使用新余额表时按删除的记录更新余额
     */
    private void deleteCostRecords(String entity, Set<Long> billIds) {
        QFilter filter = new QFilter("bizentityobject", "=", entity).and("bizbillid", "in", billIds);
        String voucherMsg = ResManager.loadKDString("核算成本记录已生成凭证，不允许删除。", "CalProcessHandle_0", "fi-cal-business");
        Set<Long> deleteIds = new HashSet<>(16);
        for (DynamicObject record : QueryServiceHelper.query(COSTRECORD, "id,bizbillid,isvoucher", filter.toArray())) {
            Long billId = record.getLong("bizbillid");
            // A record already turned into a voucher marks its bill as failed, yet that bill's
            // other records are still deleted.
            if (record.getBoolean("isvoucher")) {
                errorBillIdMsgMap.put(billId, new ErrorMsg(billId, ErrorMsg.TYPE_FAIL, voucherMsg));
            } else {
                deleteIds.add(record.getLong("id"));
            }
        }
        if (!deleteIds.isEmpty()) {
            // The balance update receives the ids of the records just deleted, and is skipped
            // under the old balance model.
            DeleteServiceHelper.delete(COSTRECORD, new QFilter("id", "in", deleteIds).toArray());
            if (new DomainBalHelper().needUpdateDomainBal()) {
                new BalanceOpInvoker().invokeCostRecordUpdateBalOp(deleteIds, null);
            }
        }
    }

    /**
     * 按匹配的核算单据生成规则为尚无核算成本记录的单据生成记录：规则映射的单据头字段写入记录头，分录字段写入记录分录
     */
    private void createCostRecords(String entity, Set<Long> billIds) {
        CalBillRuleHelper ruleHelper = new CalBillRuleHelper();
        ruleHelper.loadRulesByBills(Collections.singleton(entity));
        Map<CalBillRule, String> ruleCalBillTypeMap = new HashMap<>(4);
        // A rule present in both lists ends up as OUT, because the second put replaces the value.
        for (CalBillRule rule : ruleHelper.getInCalBillRuleMap().getOrDefault(entity, Collections.emptyList())) {
            ruleCalBillTypeMap.put(rule, "IN");
        }
        for (CalBillRule rule : ruleHelper.getOutCalBillRuleMap().getOrDefault(entity, Collections.emptyList())) {
            ruleCalBillTypeMap.put(rule, "OUT");
        }
        QFilter existFilter = new QFilter("bizentityobject", "=", entity).and("bizbillid", "in", billIds);
        // Bills that already have any cost record for this entity are removed from the caller's
        // billIds set, so an audit does not duplicate records.
        for (DynamicObject record : QueryServiceHelper.query(COSTRECORD, "bizbillid", existFilter.toArray())) {
            billIds.remove(record.getLong("bizbillid"));
        }
        String noAccountMsg = ResManager.loadKDString("单据的核算组织没有启用的成本账簿。", "CalProcessHandle_1", "fi-cal-business");
        List<DynamicObject> records = new ArrayList<>(16);
        for (DynamicObject bill : BusinessDataServiceHelper.load(billIds.toArray(), MetadataServiceHelper.getDataEntityType(entity))) {
            Long billId = bill.getLong("id");
            for (Map.Entry<CalBillRule, String> ruleCalBillType : ruleCalBillTypeMap.entrySet()) {
                CalBillRule rule = ruleCalBillType.getKey();
                List<QFilter> filters = new ArrayList<>(rule.getBillFilters());
                filters.add(new QFilter("id", "=", billId));
                // Each rule's bill filters are tested against this one bill with an exists query,
                // one query per bill and rule.
                if (!QueryServiceHelper.exists(entity, filters.toArray(new QFilter[0]))) {
                    continue;
                }
                // The org field comes from the rule's calorg mapping, or org by default. A
                // reference object is reduced to its primary key for the account filter, while the
                // raw value is written on the record.
                Object calOrg = bill.get(rule.getCalBizFieldMap().getOrDefault("calorg", "org"));
                Object calOrgId = calOrg instanceof DynamicObject ? ((DynamicObject) calOrg).getPkValue() : calOrg;
                QFilter accountFilter = new QFilter("calorg", "=", calOrgId).and("enable", "=", "1");
                DynamicObject[] costAccounts = BusinessDataServiceHelper.load("cal_bd_costaccount", "id,name,calorg", accountFilter.toArray());
                // A missing enabled cost account records TYPE_NO_COSTACCOUNT, but the loop goes
                // on, so other rules may still create records for the bill.
                if (costAccounts.length == 0) {
                    errorBillIdMsgMap.put(billId, new ErrorMsg(billId, ErrorMsg.TYPE_NO_COSTACCOUNT, noAccountMsg));
                }
                for (DynamicObject costAccount : costAccounts) {
                    // One record is built per enabled cost account, so two accounts give two
                    // records for the same bill and rule.
                    records.add(buildCostRecord(entity, bill, rule, ruleCalBillType.getValue(), costAccount, calOrg));
                }
            }
        }
        if (records.isEmpty()) {
            return;
        }
        // Record ids for the balance update are read from the objects returned by save.
        DynamicObject[] saved = (DynamicObject[]) SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        if (new DomainBalHelper().needUpdateDomainBal()) {
            Set<Long> recordIds = new HashSet<>(16);
            for (DynamicObject record : saved) {
                recordIds.add(record.getLong("id"));
            }
            new BalanceOpInvoker().invokeCostRecordUpdateBalOp(recordIds, null);
        }
    }

    private DynamicObject buildCostRecord(String entity, DynamicObject bill, CalBillRule rule, String calBillType,
            DynamicObject costAccount, Object calOrg) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(COSTRECORD);
        DynamicObjectCollection recordEntry = record.getDynamicObjectCollection("entry");
        Map<String, String> entryFieldMap = new HashMap<>(16);
        String entryName = null;
        // A mapped field such as entryname.qty is split at its first dot. If the prefix names a
        // collection on the bill, the pair becomes an entry mapping; otherwise the whole path is
        // read from the bill header. entryName keeps the last prefix seen, so all entry mappings
        // are expected to share one collection.
        for (Map.Entry<String, String> calBizField : rule.getCalBizFieldMap().entrySet()) {
            String billField = calBizField.getValue();
            int dot = billField.indexOf('.');
            if (dot > 0 && bill.get(billField.substring(0, dot)) instanceof DynamicObjectCollection) {
                entryName = billField.substring(0, dot);
                entryFieldMap.put(calBizField.getKey(), billField.substring(dot + 1));
            } else {
                record.set(calBizField.getKey(), bill.get(billField));
            }
        }
        // These fixed header values are set after the mapped ones and override any rule mapping
        // with the same field name. New records start audited, with the split, voucher and
        // charge-off flags false.
        record.set("calorg", calOrg);
        record.set("costaccount", costAccount);
        record.set("bizentityobject", entity);
        record.set("bizbillid", bill.getLong("id"));
        record.set("billno", bill.getString("billno"));
        record.set("calbilltype", calBillType);
        record.set("billstatus", "C");
        record.set("issplitcreate", false);
        record.set("issplit", false);
        record.set("isvoucher", false);
        record.set("ischargeoff", false);
        if (entryName != null) {
            for (DynamicObject billEntry : bill.getDynamicObjectCollection(entryName)) {
                DynamicObject costEntry = recordEntry.addNew();
                // Each bill entry becomes one cost entry linked by its primary key. With no entry
                // mapping, the record has no entries.
                costEntry.set("bizbillentryid", billEntry.getPkValue());
                for (Map.Entry<String, String> entryField : entryFieldMap.entrySet()) {
                    costEntry.set(entryField.getKey(), billEntry.get(entryField.getValue()));
                }
            }
        }
        return record;
    }

    /**
     * @return 处理失败的单据id及错误信息
     */
    public Map<Long, String> getResult() {
        // Only messages are copied; the type codes remain available through
        // getErrorBillIdMsgMap().
        Map<Long, String> result = new HashMap<>(16);
        for (Map.Entry<Long, ErrorMsg> error : errorBillIdMsgMap.entrySet()) {
            result.put(error.getKey(), error.getValue().getErrorMsg());
        }
        return result;
    }

    public Map<Long, ErrorMsg> getErrorBillIdMsgMap() {
        // Returns the handler's own map, not a copy, so callers see its state and can change it.
        return errorBillIdMsgMap;
    }
}
