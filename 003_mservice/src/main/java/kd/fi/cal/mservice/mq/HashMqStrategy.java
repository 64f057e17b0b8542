/*
 * Spreads bills across queues by split key and declines bills that have no key.
 */
package kd.fi.cal.mservice.mq;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * hash发布策略：按拆分键（货主或组织）的hash把单据发布到核算处理队列，同一拆分键总在同一队列
 */
public class HashMqStrategy extends AbstractMqStrategy {

    @Override
    public boolean isExecuteStrategy(DynamicObject bizBillDyc) {
        Long splitKey = getSplitKey(bizBillDyc);
        if (splitKey == null) {
            return false;
        }
        // Long 10001 hashes to 10001; 10001 % 10 = 1, which gives process_1. abs keeps negative
        // keys in range.
        addToQueue(getQueueBySuffix(Math.abs(splitKey.hashCode() % getProcessMqCount())), bizBillDyc);
        return true;
    }
}
