/*
 * Spreads sale write-off bills over a few queues above those used for processing.
 * isExecuteStrategy groups bills by queue name and execute publishes each group.
 */
package kd.fi.cal.mservice.mq;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cal.common.enums.ActionEnum;

/**
 * description: 销售配比mq发布策略
 *
 */
public class SalWfMqStrategy extends AbstractMqStrategy {

    /**
     * mq最大数量
     */
    private static final int MAX_MQ_COUNT = 20;
    /**
     * 销售配比最大控制数量
     */
    private static final int LIMIT_COUNT = 5;

    private Map<String, List<DynamicObject>> queueNameBizBillDycsMap = new HashMap<>(16);

    /**
     * 当前策略的实现,由外层调用
     */
    @Override
    public void execute() {
        for (Map.Entry<String, List<DynamicObject>> queueNameBizBillDycEntry : queueNameBizBillDycsMap.entrySet()) {
            List<DynamicObject> bizBillDycs = queueNameBizBillDycEntry.getValue();
            // A group exists only once a bill was added, so this skip guards against an emptied
            // list.
            if (bizBillDycs.isEmpty()) {
                continue;
            }
            publish(queueNameBizBillDycEntry.getKey(), bizBillDycs.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 判断当前策略是否被执行
     */
    @Override
    public boolean isExecuteStrategy(DynamicObject bizBillDyc) {
        // Example: with 12 processing queues, 8 are free and capped to 5; a hash code of -7 gives
        // -7 % 5 = -2, abs 2, suffix 14. The hash code is this instance's, so all bills one
        // instance collects share one queue.
        int freeMqCount = MAX_MQ_COUNT - getProcessMqCount();
        String actionName = getActionName();
        boolean isSalWf = ActionEnum.SALE_WRITEOFF.getValue().equals(actionName);
        if (freeMqCount > 0 && isSalWf) {
            freeMqCount = freeMqCount > LIMIT_COUNT ? LIMIT_COUNT : freeMqCount;
            int hashCode = this.hashCode();
            int wfMqSuffix = Math.abs(hashCode % freeMqCount) + getProcessMqCount();
            String queueName = getQueueBySuffix(wfMqSuffix);
            List<DynamicObject> bizBillDycs = queueNameBizBillDycsMap.computeIfAbsent(queueName, k -> new ArrayList<>(16));
            bizBillDycs.add(bizBillDyc);
            return true;
        }
        return false;
    }
}
