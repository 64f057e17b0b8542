/*
 * Lists the cost adjustment bill's difference types; ACT_COST stores code "A" with a localized
 * label from the fi-cal-common resources.
 */
package kd.fi.cal.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 成本调整单差异类型
 */
public enum CostAdjustBillDiffTypeEnum {

    //实际成本
    ACT_COST("A", ResManager.loadKDString("实际成本", "CostAdjustBillDiffTypeEnum_0", "fi-cal-common", new Object[0]));

    /**
     * Stored code that is compared with the bill's field value.
     */
    private String value;
    private String desc;

    CostAdjustBillDiffTypeEnum(String value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public String getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }
}
