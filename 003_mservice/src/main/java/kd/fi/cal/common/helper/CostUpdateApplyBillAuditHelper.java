/*
 * Runs the platform "audit" operation on cost update apply bills in one batch call. It does
 * nothing for a null or empty array, and any failed result becomes a KDBizException that carries
 * the operation's message.
 */
package kd.fi.cal.common.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 成本更新申请单审核：执行单据的审核操作，审核失败时抛出异常
 */
public class CostUpdateApplyBillAuditHelper {

    public void exeAudit(DynamicObject[] costUpdateApplyBills) {
        if (costUpdateApplyBills == null || costUpdateApplyBills.length == 0) {
            return;
        }
        OperationResult result = OperationServiceHelper.executeOperate("audit", "cal_costupdateapplybill", costUpdateApplyBills, OperateOption.create());
        // The whole batch is judged by a single isSuccess flag, so one failing bill fails the
        // call.
        if (!result.isSuccess()) {
            throw new KDBizException(result.getMessage());
        }
    }
}
