/*
 * Base for a chain of strategies that route bills to cost-processing queues. collectData asks the
 * subclass, bill by bill, whether it takes the bill. A subclass that accepts one calls addToQueue
 * itself, and the rest are kept for the next strategy. execute then publishes one message per
 * queue name, carrying the action, params and serviceType set through the setters. The setters
 * must run before collectData, because getSplitKey reads entityType and the owner map. The
 * collected lists are never cleared, so each instance serves a single publish run.
 */
package kd.fi.cal.mservice.mq;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.mq.MessagePublisher;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;

/**
 * mq发布策略基类：逐张单据判断是否由当前策略发布，不发布的单据交给下一策略。
 * 核算处理队列名为 kd.fi.cal.process_序号，共 20 个，其中前 process_mq_count 个用于核算处理。
 */
public abstract class AbstractMqStrategy implements IMqPublisherStrategy {

    private static final String QUEUE_PREFIX = "kd.fi.cal.process_";
    /**
     * 核算处理队列数量的数据库参数，未设置时取默认值
     */
    private static final String PROCESS_MQ_COUNT = "process_mq_count";
    private static final int DEFAULT_PROCESS_MQ_COUNT = 10;

    private String actionName;
    private Map params;
    private String serviceType;
    private MainEntityType entityType;
    /**
     * Bill id to owner id. When it is non-empty, bills are split by owner instead of by org. The
     * setter replaces it, and passing null would make getSplitKey throw.
     */
    private Map<Long, Long> dycIdSplitOwnerIdMap = new HashMap<>(16);
    private List<DynamicObject> nextBizBillDycs = new ArrayList<>(16);
    /**
     * Filled only through addToQueue and read only by execute.
     */
    private Map<String, List<DynamicObject>> queueNameBizBillDycsMap = new HashMap<>(16);

    /**
     * 判断单据是否由当前策略发布，返回true时单据已被当前策略收集
     */
    public abstract boolean isExecuteStrategy(DynamicObject bizBillDyc);

    @Override
    public void collectData(DynamicObject[] bizBillDycs) {
        // A null array adds nothing, so a later getNext... returns an empty array.
        if (bizBillDycs == null) {
            return;
        }
        for (DynamicObject bizBillDyc : bizBillDycs) {
            // A false answer means the subclass queued nothing for this bill.
            if (!isExecuteStrategy(bizBillDyc)) {
                nextBizBillDycs.add(bizBillDyc);
            }
        }
    }

    /**
     * 按队列发布收集的单据
     */
    @Override
    public void execute() {
        for (Map.Entry<String, List<DynamicObject>> queueNameBizBillDycEntry : queueNameBizBillDycsMap.entrySet()) {
            // Every queued bill for one queue goes out in a single message. The order across
            // queues follows HashMap iteration, and a second call publishes everything again.
            publish(queueNameBizBillDycEntry.getKey(), queueNameBizBillDycEntry.getValue().toArray(new DynamicObject[0]));
        }
    }

    /**
     * 把单据收集到队列，由 execute 发布
     */
    protected void addToQueue(String queueName, DynamicObject bizBillDyc) {
        queueNameBizBillDycsMap.computeIfAbsent(queueName, k -> new ArrayList<>(16)).add(bizBillDyc);
    }

    @Override
    public DynamicObject[] getNextMqStrategyBizBillDycs() {
        return nextBizBillDycs.toArray(new DynamicObject[0]);
    }

    @Override
    public boolean isHasNextStrategyBizBillDyc() {
        return !nextBizBillDycs.isEmpty();
    }

    /**
     * 核算处理占用的队列数量
     */
    protected int getProcessMqCount() {
        Integer count = CalDbParamServiceHelper.getInteger(PROCESS_MQ_COUNT);
        // A missing or non-positive setting falls back to 10. For example, 0 gives 10 and 6 gives
        // 6.
        return count == null || count <= 0 ? DEFAULT_PROCESS_MQ_COUNT : count;
    }

    protected String getQueueBySuffix(int suffix) {
        // A suffix of 3 gives "kd.fi.cal.process_3".
        return QUEUE_PREFIX + suffix;
    }

    /**
     * 拆分键：货主；按组织拆分时（无货主映射）取单据的主组织，单据没有主组织时为空
     */
    protected Long getSplitKey(DynamicObject bizBillDyc) {
        if (!dycIdSplitOwnerIdMap.isEmpty()) {
            // A bill that is missing from a non-empty owner map gets null, with no fallback to its
            // org. For example, the map {1001→77} and a bill with id 1002 give null.
            return dycIdSplitOwnerIdMap.get(bizBillDyc.getLong("id"));
        }
        String mainOrg = entityType.getMainOrg();
        // mainOrg is the name of the entity's main org property, so the bill's value of that
        // property is the key.
        return mainOrg == null ? null : bizBillDyc.getLong(mainOrg);
    }

    /**
     * 发布消息：操作、参数、服务类型及单据
     */
    protected void publish(String queueName, DynamicObject[] bizBillDycs) {
        // These four keys are the message format that consumers read.
        Map<String, Object> message = new HashMap<>(8);
        message.put("actionName", actionName);
        message.put("params", params);
        message.put("serviceType", serviceType);
        message.put("bizBills", bizBillDycs);
        MessagePublisher.publish(queueName, message);
    }

    public String getActionName() {
        return actionName;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public void setParams(Map params) {
        this.params = params;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public void setDycIdSplitOwnerIdMap(Map<Long, Long> dycIdSplitOwnerIdMap) {
        this.dycIdSplitOwnerIdMap = dycIdSplitOwnerIdMap;
    }
}
