/*
 * Contract for one link in a chain that routes bills to queues: collect bills, publish the ones
 * taken, and hand the rest on.
 */
package kd.fi.cal.mservice.mq;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * mq发布策略，由 PublishMqContext 依次调用，本策略不处理的单据传递给下一策略
 */
public interface IMqPublisherStrategy {

    /**
     * 收集当前策略处理的单据
     */
    void collectData(DynamicObject[] bizBillDycs);

    /**
     * 发布当前策略收集的单据
     */
    void execute();

    /**
     * 传递给下一策略的单据
     */
    DynamicObject[] getNextMqStrategyBizBillDycs();

    /**
     * True exactly when getNext... would return a non-empty array.
     */
    boolean isHasNextStrategyBizBillDyc();
}
