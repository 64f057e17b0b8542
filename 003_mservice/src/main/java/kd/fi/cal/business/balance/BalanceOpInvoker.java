/*
 * Runs the updatebal operation on cost record ids and turns a failed operation result into a
 * business exception carrying its message.
 */
package kd.fi.cal.business.balance;

import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 调用核算成本记录的余额更新操作，由平台按余额更新规则刷新余额表
 */
public class BalanceOpInvoker {

    private static final String UPDATE_BAL_OP = "updatebal";

    /**
     * @param source 余额更新来源，可为空；余额更新规则不区分来源
     */
    public void invokeCostRecordUpdateBalOp(Set<Long> costRecordIds, BalanceSourceEnum source) {
        // Null or empty input returns early, so callers may pass an empty set.
        if (costRecordIds == null || costRecordIds.isEmpty()) {
            return;
        }
        OperationResult result = OperationServiceHelper.executeOperate(UPDATE_BAL_OP, "cal_costrecord", costRecordIds.toArray(), OperateOption.create());
        // Failure is thrown rather than returned, so the caller's surrounding work stops with the
        // operation's message.
        if (!result.isSuccess()) {
            throw new KDBizException(result.getMessage());
        }
    }
}
