/*
 * Builds an ordered chain of publishing strategies from database parameters and runs it, each
 * strategy handling the bills it takes and passing the rest to the next. The sale write-off
 * strategy comes first when its parameter is on and the action is a sale write-off. The appoint
 * and hash strategies follow when splitting is on, and the default strategy is always last.
 */
package kd.fi.cal.mservice.mq;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;

/**
 * 发布mq 策略上下文
 */
public class PublishMqContext {
  private final String actionName;
  private final Map params;
  private final DynamicObject[] billArr;
  private final String serviceType;
  private List<IMqPublisherStrategy> mqPublisherStrategies = new ArrayList<>(16);

  /**
   * Stays empty unless splitting is on and the split field is not "org"; every strategy receives
   * this same map.
   */
  private Map<Long, Long> dycIdSplitOwnerIdMap = new HashMap<>(16);

  public PublishMqContext(String actionName, Map params, DynamicObject[] billArr, String serviceType) {
    Boolean mqSplit = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.PROCESS_MQ_SPLIT);
    String mqSplitField = CalDbParamServiceHelper.getString(CalDbParamConstant.PROCESS_MQ_SPLIT_FIELD, null);
    Boolean splitSalWf = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.PROCESS_MQ_SPLIT_SALWF);
    //销售配比单据处理
    boolean isSalWf = ActionEnum.SALE_WRITEOFF.getValue().equals(actionName);
    if (splitSalWf && isSalWf) {
      mqPublisherStrategies.add(new SalWfMqStrategy());
    }
    //是否mq拆分
    if (mqSplit) {
      //指定发布到某个队列
      mqPublisherStrategies.add(new AppointMqStrategy());
      //hash发布到某个队列
      mqPublisherStrategies.add(new HashMqStrategy());
      if (!"org".equals(mqSplitField)) {
        dycIdSplitOwnerIdMap = new MqSplitInfoHelper(actionName, billArr).getDycIdOwnerIdMap();
      }
    }
    //默认发布策略
    mqPublisherStrategies.add(new DefaultMqStrategy());
    this.actionName = actionName;
    this.params = params;
    this.billArr = billArr;
    this.serviceType = serviceType;
  }


  /**
   * 发布消息
   */
  public void publish() {
    DynamicObject[] bizBillDycs = billArr;
    MainEntityType entityType = null;
    if (null != bizBillDycs && bizBillDycs.length > 0) {
      // The entity type comes from the first bill and stays null for a null or empty array.
      entityType = MetadataServiceHelper.getDataEntityType(bizBillDycs[0].getDataEntityType().getName());
    }
    for (IMqPublisherStrategy mqPublisherStrategy : mqPublisherStrategies) {
      // Each strategy must extend AbstractMqStrategy, since the shared context is set through its
      // setters before it collects data.
      AbstractMqStrategy curStrategy = (AbstractMqStrategy) mqPublisherStrategy;
      curStrategy.setActionName(actionName);
      curStrategy.setParams(params);
      curStrategy.setServiceType(serviceType);
      curStrategy.setEntityType(entityType);
      curStrategy.setDycIdSplitOwnerIdMap(dycIdSplitOwnerIdMap);

      // 收集数据
      mqPublisherStrategy.collectData(bizBillDycs);
      // 执行当前策略
      mqPublisherStrategy.execute();
      // 获取下一策略的数据
      bizBillDycs = mqPublisherStrategy.getNextMqStrategyBizBillDycs();
      // 如果没有传递下一策略则结束循环
      if (!mqPublisherStrategy.isHasNextStrategyBizBillDyc()) {
        // The chain stops once a strategy passes no bills on, so later strategies, including the
        // default one, are not run.
        break;
      }
    }
  }
}
