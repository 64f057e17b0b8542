/*
 * Checks whether cost-accounting vouchers (formal, temporary, discharge, carry-over and fee) may
 * be deleted, returning a localized error message or null when deletion is allowed. The
 * two-argument constructor preloads, for each voucher id, the cost records linked to it through
 * cal_voucher rows, and callers read that map back through the getter. Most validators first
 * confirm the gl_voucher still exists, then apply rules specific to the voucher kind, then pass
 * each record to a PeriodVoucherValidHelper and stop at the first error. The carry-over check
 * builds its own PeriodVoucherValidHelper from costAccountIdSet, which is only assigned by the
 * two-argument constructor.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.enums.DischargeTypeEnum;

public class DeleteVoucherValidHelper {

    /**
     * Receives exceptions thrown while loading gl_voucher rows, which the validators log and then
     * treat as a missing voucher.
     */
    private static final Log logger = LogFactory.getLog(DeleteVoucherValidHelper.class);

    /**
     * Cost account ids handed to the PeriodVoucherValidHelper built in doCarryOverValidate; the
     * no-argument constructor leaves this null.
     */
    private Set<Long> costAccountIdSet;

    /**
     * Voucher id to the cost records that produced it; filled by the constructor's queries or
     * replaced through the setter.
     */
    private Map<Long, DynamicObjectCollection> voucherRecordColMap;

    public DeleteVoucherValidHelper() {

    }

    /**
     * Runs both lookup queries immediately, so constructing this object touches the database
     * unless voucherIdSet is null or empty.
     */
    public DeleteVoucherValidHelper(Set<Long> costAccountIdSet, Set<Long> voucherIdSet) {
        this.costAccountIdSet = costAccountIdSet;
        this.voucherRecordColMap = getCostRecordCollByVoucherIdSet(voucherIdSet);

    }

    /**
     * The validators here read dischargetype, isinitbill, issplitcreate, costaccount and bizbillid
     * from records loaded with this list, so those fields must stay in it.
     */
    public static String costRecordSelect() {
        return "id,costaccount,vouchertype,isfivoucher,istempvoucher,isdischargevoucher,iscostcarryover,fivouchernum,"
                + "tempvouchernum,dischargevouchernum,carryovervouchernum,fivoucherid,tempvoucherid,dischargevoucherid,"
                + "carryovervoucherid,billnumber,dischargetype,billno,feevoucherid,isfeevoucher,feevouchernum,bizdate,"
                + "bookdate,writeoffdate,writeofftype,writeoffstatus,writeoffperiod,bizentityobject,isinitbill,"
                + "issplitcreate,calbilltype,bizbillid";
    }

    /**
     * Works in two passes: cal_voucher rows give voucher-to-record ids, then one cal_costrecord
     * query loads every referenced record. For example, rows (10,1), (10,2) and (11,2) give {10:
     * [record 1, record 2], 11: [record 2]}, with record 2 loaded once and shared by both
     * collections.
     */
    private Map<Long, DynamicObjectCollection> getCostRecordCollByVoucherIdSet(Set<Long> voucherIdSet) {
        // Returns an empty map without querying, so every voucher lookup on it yields null and the
        // validators report that no voucher was generated.
        if (voucherIdSet == null || voucherIdSet.size() == 0) {
            return new HashMap<>();
        }
        QFilter q = new QFilter("voucherid", "in", voucherIdSet);
        // 一张凭证可能对应多个单据
        Set<Long> costRecordIdSet = new HashSet<>();
        // A set per voucher drops duplicate rows for the same voucher and record pair.
        Map<Long, Set<Long>> costRecordMap = new HashMap<>();

        // try-with-resources closes the DataSet even if a row read fails.
        try (DataSet dataSet =
            QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_voucher", "voucherid,costrecordid,vouchertype", new QFilter[] {q},
                null)) {
            for (Row row : dataSet) {
                long voucherid = row.getLong("voucherid");
                Set<Long> recordIdSet = costRecordMap.get(voucherid);
                // A new set is created the first time a voucher id is seen; the put below stores
                // it, and later puts simply store the same set again.
                if (costRecordMap.get(voucherid) == null) {
                    recordIdSet = new HashSet<>(512);
                }
                Long recordId = row.getLong("costrecordid");
                recordIdSet.add(recordId);

                costRecordMap.put(voucherid, recordIdSet);

                costRecordIdSet.add(recordId);
            }
        }

        // One query for all ids instead of one per voucher.
        DynamicObjectCollection recordCol =
            QueryServiceHelper.query("cal_costrecord", DeleteVoucherValidHelper.costRecordSelect(), new QFilter[] {new QFilter("id", "in", costRecordIdSet)});
        Map<Long, DynamicObject> recordDynamicObj = new HashMap<>();
        for (DynamicObject record : recordCol) {
            recordDynamicObj.put(record.getLong("id"), record);
        }

        Map<Long, DynamicObjectCollection> voucherRecordMap = new HashMap<>(64);
        for (Map.Entry<Long, Set<Long>> entry : costRecordMap.entrySet()) {
            DynamicObjectCollection recordCols = new DynamicObjectCollection();
            Set<Long> recordIds = entry.getValue();
            for (Long recordId : recordIds) {
                // An id with no matching cal_costrecord row yields null from this lookup.
                recordCols.add(recordDynamicObj.get(recordId));
            }
            voucherRecordMap.put(entry.getKey(), recordCols);
        }

        return voucherRecordMap;
    }

    public String doValidate(DynamicObjectCollection costRecords, long voucherId, boolean isCalDelete, PeriodVoucherValidHelper helper) {
        DynamicObject voucher = null;
        try {
            // Exceptions are logged and swallowed, leaving voucher null so the caller gets the
            // "not generated or deleted" message instead of an exception.
            voucher = BusinessDataServiceHelper.loadSingle(voucherId, "gl_voucher", "id");
        } catch (Exception e) {
            WriteLogHelper.writeErrorLog(logger, e);
        }
        if (voucher == null) {
            return ResManager.loadKDString("选中的单据尚未生成正式凭证或凭证已删除。", "DeleteVoucherValidHelper_11", "fi-cal-common");
        }
        // 由应付反写生成的正式凭证不允许删除
        if (isCalDelete) {
            // This source check runs only when isCalDelete is true; other callers skip it.
            QFilter q = new QFilter("voucherid", "=", voucherId);
            q.and("vouchersource", "=", "C");
            if (QueryServiceHelper.exists("cal_voucher", new QFilter[] {q})) {
                return ResManager.loadKDString("由应付反写生成的正式凭证不允许手工删除。", "DeleteVoucherValidHelper_0", "fi-cal-common");
            }
        }
        // Null means the voucher had no linked records; an empty collection instead passes the
        // loop and returns null.
        if (costRecords == null) {
            return ResManager.loadKDString("选中的单据未生成正式凭证。", "DeleteVoucherValidHelper_5", "fi-cal-common");
        }
        // Returns the first failing record's message; later records are not checked.
        for (DynamicObject costRecord : costRecords) {
            String error = helper.doValidate(costRecord, true);
            if (error != null) {
                return error;
            }
        }
        return null;
    }

    public String doTempValidate(DynamicObjectCollection costRecords, long voucherId, PeriodVoucherValidHelper helper,
        Map<Long, DynamicObject> vocherPeriodMap) {
        // Checked before any voucher load, unlike the other validators.
        if (costRecords == null) {
            return ResManager.loadKDString("选中的单据未生成暂估凭证。", "DeleteVoucherValidHelper_6", "fi-cal-common");
        }
        DynamicObject voucher = null;
        // When the caller supplies periods, the voucher is not loaded and stays null, so
        // compareVoucherPeriod must find voucherId in vocherPeriodMap instead.
        if (vocherPeriodMap == null) {
            try {
                voucher = BusinessDataServiceHelper.loadSingle(voucherId, "gl_voucher", "period.begindate,period.enddate,period.periodyear,period.periodnumber");
            } catch (Exception e) {
                WriteLogHelper.writeErrorLog(logger, e);
            }
            if (voucher == null) {
                return ResManager.loadKDString("选中的单据尚未生成暂估凭证或凭证已删除。", "DeleteVoucherValidHelper_10", "fi-cal-common");
            }
        }
        // Keyed "costaccount_bizbillid", holding bill numbers of split-created discharge records
        // for the same source bill, e.g. "1001_2002" -> ["B1","B2"].
        Map<String, List<String>> billMap = new HashMap<>(costRecords.size());
        Set<Long> costAccounts = new HashSet<>(costRecords.size());
        Set<Long> bizBillIds = new HashSet<>(costRecords.size());
        for (DynamicObject costRecord : costRecords) {
            costAccounts.add(costRecord.getLong("costaccount"));
            bizBillIds.add(costRecord.getLong("bizbillid"));
        }
        // The in/in filter can match an account paired with another account's bill, but lookups by
        // the combined key only use rows whose pair matches.
        QFilter q = new QFilter("costaccount", "in", costAccounts);
        q.and("bizbillid", "in", bizBillIds);
        q.and("isdischargevoucher", "=", '1');
        q.and("issplitcreate", "=", '1');
        try (DataSet dataSet =
            QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord", "id,costaccount,bizbillid,billno", q.toArray(), null)) {
            for (Row row : dataSet) {
                String key = row.getLong("costaccount") + "_" + row.getLong("bizbillid");
                List<String> billNoList = billMap.get(key);
                if (billNoList == null) {
                    billNoList = new ArrayList<>(16);
                    billMap.put(key, billNoList);
                }
                billNoList.add(row.getString("billno"));
            }
        }
        // 按冲回方式校验暂估凭证期间及是否已生成冲回凭证
        for (DynamicObject costRecord : costRecords) {
            String dischargeType = costRecord.getString("dischargetype");
            // Beginning-of-period discharge only needs the period check; records with any other
            // discharge type skip straight to the helper check.
            if (DischargeTypeEnum.BEGINPERIODCLEAR.getValue().equals(dischargeType)) {
                if (compareVoucherPeriod(costRecord, voucherId, voucher, helper.getAllCurPeriod(), vocherPeriodMap)) {
                    return ResManager.loadKDString("冲回方式为“月初一次冲回”，暂估凭证的期间小于成本账簿的当前期间。",
                        "DeleteVoucherValidHelper_1", "fi-cal-common");
                }
            } else if (DischargeTypeEnum.BILLCOMECLEAR.getValue().equals(dischargeType)) {
                if (compareVoucherPeriod(costRecord, voucherId, voucher, helper.getAllCurPeriod(), vocherPeriodMap)) {
                    return ResManager.loadKDString("冲回方式为“单到冲回”，暂估凭证的期间小于成本账簿的当前期间。",
                        "DeleteVoucherValidHelper_2", "fi-cal-common");
                }
                // Bill-arrival discharge also blocks deletion if any split-created discharge
                // record already exists for the same account and bill.
                String key = costRecord.getLong("costaccount") + "_" + costRecord.getLong("bizbillid");
                List<String> billNoList = billMap.get(key);
                if (billNoList != null && !billNoList.isEmpty()) {
                    StringBuilder billNos = new StringBuilder();
                    for (String billno : billNoList) {
                        billNos.append(billno).append(",");
                    }
                    String content = String.format(
                        ResManager.loadKDString("单据编号：%1$s已生成冲回凭证，不允许删除暂估凭证。", "DataCheckConstant_10", "fi-cal-common"),
                        billNos.substring(0, billNos.length() - 1));
                    return content;
                }
            }

            // The helper check runs for every record that passes the type-specific checks,
            // whatever its discharge type.
            String error = helper.doTempValidate(costRecord);
            if (error != null) {
                return error;
            }
        }
        return null;
    }

    public String doDischargeValidate(DynamicObjectCollection costRecords, long voucherId, PeriodVoucherValidHelper helper) {
        DynamicObject voucher = null;
        try {
            // A load failure is logged and treated like a deleted voucher.
            voucher = BusinessDataServiceHelper.loadSingle(voucherId, "gl_voucher", "id");
        } catch (Exception e) {
            WriteLogHelper.writeErrorLog(logger, e);
        }
        if (voucher == null) {
            return ResManager.loadKDString("选中的单据尚未生成冲回凭证或凭证已删除。", "DeleteVoucherValidHelper_12", "fi-cal-common");
        }
        if (costRecords == null) {
            return ResManager.loadKDString("选中的单据未生成冲回凭证。", "DeleteVoucherValidHelper_7", "fi-cal-common");
        }
        // 仅单到冲回或手工初始化单据的月初冲回凭证允许删除
        for (DynamicObject costRecord : costRecords) {
            String dischargeType = costRecord.getString("dischargetype");
            boolean isInitBill = costRecord.getBoolean("isinitbill");
            boolean isSplitCreate = costRecord.getBoolean("issplitcreate");

            // Allowed only for bill-arrival discharge, or beginning-of-period discharge on an
            // initial bill that was not split-created; any other combination, including an empty
            // discharge type, is rejected.
            if (!DischargeTypeEnum.BILLCOMECLEAR.getValue().equals(dischargeType)) {
                if (!DischargeTypeEnum.BEGINPERIODCLEAR.getValue().equals(dischargeType) || !isInitBill || isSplitCreate) {
                    return ResManager.loadKDString("不允许手工删除系统自动生成的冲回凭证。", "DeleteVoucherValidHelper_4", "fi-cal-common");

                }
            }

            String error = helper.doDischargeValidate(costRecord);
            if (error != null) {
                return error;
            }
        }
        return null;
    }

    public String doCarryOverValidate(DynamicObjectCollection costRecords, long voucherId, PeriodVoucherValidHelper voucherHelper) {
        DynamicObject voucher = null;
        try {
            // A load failure is logged and treated like a deleted voucher.
            voucher = BusinessDataServiceHelper.loadSingle(voucherId, "gl_voucher", "id");
        } catch (Exception e) {
            WriteLogHelper.writeErrorLog(logger, e);
        }
        if (voucher == null) {
            return ResManager.loadKDString("选中的单据尚未生成结转凭证或凭证已删除。", "DeleteVoucherValidHelper_13", "fi-cal-common");
        }
        if (costRecords == null) {
            return ResManager.loadKDString("选中的单据未生成结转凭证。", "DeleteVoucherValidHelper_8", "fi-cal-common");
        }
        // Uses a helper built from costAccountIdSet rather than the passed-in one, so this relies
        // on the two-argument constructor having set that field.
        PeriodVoucherValidHelper helper = new PeriodVoucherValidHelper(costAccountIdSet);
        for (DynamicObject costRecord : costRecords) {
            String error = helper.doSaleCarryOverValidate(costRecord, true);
            if (error != null) {
                return error;
            }
        }
        return null;
    }

    public String doFeeValidate(DynamicObjectCollection costRecords, long voucherId, PeriodVoucherValidHelper helper) {
        DynamicObject voucher = null;
        try {
            // A load failure is logged and treated like a deleted voucher.
            voucher = BusinessDataServiceHelper.loadSingle(voucherId, "gl_voucher", "id");
        } catch (Exception e) {
            WriteLogHelper.writeErrorLog(logger, e);
        }
        if (voucher == null) {
            return ResManager.loadKDString("选中的单据尚未生成费用凭证或凭证已删除。", "DeleteVoucherValidHelper_14", "fi-cal-common");
        }
        if (costRecords == null) {
            return ResManager.loadKDString("选中的单据未生成费用凭证。", "DeleteVoucherValidHelper_9", "fi-cal-common");
        }
        for (DynamicObject costRecord : costRecords) {
            String error = helper.doFeeValidate(costRecord, true);
            if (error != null) {
                return error;
            }
        }
        return null;
    }

    /**
     * True when the voucher's period is earlier than the cost account's current period, per
     * compare2period returning -1; e.g. voucher period 3 against current period 4 blocks deletion,
     * while equal or later periods pass.
     */
    private boolean compareVoucherPeriod(DynamicObject costRecord, long voucherId, DynamicObject voucher, Map<Long, DynamicObject> allCurPeriod,
        Map<Long, DynamicObject> vocherPeriodMap) {
        Long costAccount = costRecord.getLong("costAccount");
        // 获取本次凭证期间（可能是暂估凭证期间）
        DynamicObject vocherPeriod = null;
        if (null == vocherPeriodMap) {
            // Needs the voucher loaded with period fields, which doTempValidate does only when no
            // period map is given.
            vocherPeriod = voucher.getDynamicObject("period");
        } else {
            vocherPeriod = vocherPeriodMap.get(voucherId);
        }
        // 获取当前成本账簿的当前期间
        DynamicObject curPeriod = allCurPeriod.get(costAccount);

        return PeriodHelper.compare2period(vocherPeriod, curPeriod) == -1;
    }

    public Map<Long, DynamicObjectCollection> getVoucherRecordColMap() {return voucherRecordColMap;}

    /**
     * Lets a caller supply the voucher-to-records map without running the constructor's queries.
     */
    public void setVoucherRecordColMap(Map<Long, DynamicObjectCollection> voucherRecordColMap) {this.voucherRecordColMap = voucherRecordColMap;}
}
