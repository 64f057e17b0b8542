package kd.fi.cal.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Cost-processing actions. The value is the action name passed between the services and stored as
 * the lock operation, so a held lock can be reported by its description.
 */
public enum ActionEnum {

    //审核
    AUDIT("AUDIT", ResManager.loadKDString("审核", "ActionEnum_0", "fi-cal-common", new Object[0])),
    //反审核
    UN_AUDIT("UN_AUDIT", ResManager.loadKDString("反审核", "ActionEnum_1", "fi-cal-common", new Object[0])),
    //重新同步
    RESYNC("RESYNC", ResManager.loadKDString("重新同步", "ActionEnum_2", "fi-cal-common", new Object[0])),
    //采购核销
    PUR_WRITEOFF("PUR_WRITEOFF", ResManager.loadKDString("采购核销", "ActionEnum_3", "fi-cal-common", new Object[0])),
    //销售核销
    SALE_WRITEOFF("SALE_WRITEOFF", ResManager.loadKDString("销售核销", "ActionEnum_4", "fi-cal-common", new Object[0])),
    //重新暂估
    REESTIMATE("REESTIMATE", ResManager.loadKDString("重新暂估", "ActionEnum_5", "fi-cal-common", new Object[0])),
    //新费用分摊
    FEESHARE_NEW("FEESHARE_NEW", ResManager.loadKDString("费用分摊", "ActionEnum_6", "fi-cal-common", new Object[0])),
    //委外材料核销
    MATERIALWRITEOFF("MATERIALWRITEOFF", ResManager.loadKDString("委外材料核销", "ActionEnum_7", "fi-cal-common", new Object[0]));

    private String value;
    private String desc;

    ActionEnum(String value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public String getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * 根据值获取枚举，无匹配时返回null
     */
    public static ActionEnum getEnum(String value) {
        for (ActionEnum action : ActionEnum.values()) {
            if (action.getValue().equals(value)) {
                return action;
            }
        }
        return null;
    }
}
