/*
 * Last link of the chain: it accepts every bill into queue suffix 0, so nothing passes on to a
 * next strategy.
 */
package kd.fi.cal.mservice.mq;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 默认发布策略：其余单据全部发布到第一个核算处理队列
 */
public class DefaultMqStrategy extends AbstractMqStrategy {

    @Override
    public boolean isExecuteStrategy(DynamicObject bizBillDyc) {
        addToQueue(getQueueBySuffix(0), bizBillDyc);
        return true;
    }
}
