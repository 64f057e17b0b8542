/*
 * Maps cost record entry ids to their parent cost record ids and asks BalanceOpInvoker to run the
 * balance update operation on those records.
 */
package kd.fi.cal.business.balance;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 余额计算（旧余额模型）：刷新核算成本记录分录所属记录的余额
 */
public class BalanceCalculator {

    public void updateBalance4Others(Object[] costRecordEntryIds, BalanceSourceEnum source) {
        Set<Long> costRecordIds = new HashSet<>(16);
        // The set drops duplicates when several entries belong to the same record. An empty result
        // makes the invoker return without a service call.
        for (DynamicObject record : QueryServiceHelper.query("cal_costrecord", "id", new QFilter("entry.id", "in", costRecordEntryIds).toArray())) {
            costRecordIds.add(record.getLong("id"));
        }
        new BalanceOpInvoker().invokeCostRecordUpdateBalOp(costRecordIds, source);
    }
}
