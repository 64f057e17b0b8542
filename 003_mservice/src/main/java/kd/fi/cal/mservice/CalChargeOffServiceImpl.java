/*
 * Reverses ("charges off") previously written-off AR or AP verification records.
 * chargeOffWriteRecord loads the records from both the AR and AP verify-record entities and picks
 * the matching write-off action. It then locks those records through SyncLockHelper and throws if
 * any lock reports errors. Only after locking does it run CalChargeOffHelper inside a new
 * transaction. The rollback variant calls the helper's rollback method in its own new transaction,
 * without loading or locking.
 */
package kd.fi.cal.mservice;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cal.business.process.ErrorMsg;
import kd.fi.cal.business.service.SyncLockHelper;
import kd.fi.cal.chargeoff.CalChargeOffHelper;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.mservice.api.CalChargeOffService;

public class CalChargeOffServiceImpl implements CalChargeOffService {

    public Map<Long,Long> chargeOffWriteRecord(Set<Long> srcWriteOffRecordIds, Date bizDate, Date bookedDate, Date chargeOffDate, String chargeOffReason) {

        Map<Long,Long> result = new HashMap<>(16);
        // 查询核销记录
        QFilter q = new QFilter("id", "in", srcWriteOffRecordIds);
        // 排除 im_mdc_omcmplinbill 单据类型
        q.and("billtype","!=","im_mdc_omcmplinbill");
        // The same id filter, excluding bill type im_mdc_omcmplinbill, is applied to both the AR
        // and AP entities.
        DynamicObject[] arRecords = BusinessDataServiceHelper.load("ar_verifyrecord", "id,org,billdate,billid,billno,billtype,billentryid,entry.e_billid,entry.e_billtype,entry.e_billno", q.toArray());
        DynamicObject[] apRecords = BusinessDataServiceHelper.load("ap_verifyrecord", "id,org,billdate,billid,billno,billtype,billentryid,entry.e_billid,entry.e_billtype,entry.e_billno", q.toArray());

        String actionName= null;
        DynamicObject[] records = null;
        if (arRecords != null && arRecords.length > 0){
            actionName = ActionEnum.SALE_WRITEOFF.getValue();
            records = arRecords;
        }
        // AP is checked second, so if both entities match, the AP records and PUR_WRITEOFF replace
        // the AR ones and only AP records get locked.
        if (apRecords != null && apRecords.length > 0){
            actionName = ActionEnum.PUR_WRITEOFF.getValue();
            records = apRecords;
        }

        // 没有核销记录时返回空结果
        if (records == null || records.length == 0) {
            // With no matching record, nothing is locked and an empty map is returned.
            return new HashMap<>(4);
        }
        // 1、锁定单据
        try (SyncLockHelper syncLockHelper = new SyncLockHelper(actionName, records)) {
            List<ErrorMsg> mutErrors = syncLockHelper.lock();
            StringBuilder sb = new StringBuilder();
            // The set removes repeated messages; they are joined with no separator, in HashSet
            // iteration order.
            Set<String> errMsgs = new HashSet<>(16);
            for (ErrorMsg err : mutErrors) {
                errMsgs.add(err.getErrorMsg());
            }
            for (String errMsg : errMsgs) {
                sb.append(errMsg);
            }
            if (sb.length() > 0) {
                throw new KDBizException(sb.toString());
            }
            // 2、在新事务中冲销核销记录
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    // The helper receives the original id set, including any ids that the
                    // bill-type filter excluded from locking.
                    result = new CalChargeOffHelper().chargeOffWriteRecord(srcWriteOffRecordIds, bizDate, bookedDate, chargeOffDate,chargeOffReason);
                } catch (Throwable e) {
                    tx.markRollback();
                    throw e;
                }
            }
        }
        // 3、返回处理结果
        return result;
    }

    public void chargeOffWriteRecord4RollBack(Set<Long> srcWriteOffRecordIds,Map<Long,Long> writeOffEndPeriodMap) {
        // The same rollback-on-failure pattern as the main method, with no locking step
        // beforehand.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                new CalChargeOffHelper().chargeOffWriteRecord4RollBack(srcWriteOffRecordIds, writeOffEndPeriodMap);
            } catch (Throwable e) {
                tx.markRollback();
                throw e;
            }
        }
    }
}
