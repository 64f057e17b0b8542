/*
 * Names the summary modes of the closing-balance report: "A" for detailed rows and "B" for
 * grouping by division basis, each pairing a combo value with a localized label.
 */
package kd.fi.cal.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 期末余额汇报表的汇总依据（下拉项 sumType 的取值）
 */
public enum SumTypeEnum {

    //明细
    DETAILED("A", ResManager.loadKDString("明细", "SumTypeEnum_0", "fi-cal-common", new Object[0])),
    //划分依据
    HUAFENYIJU("B", ResManager.loadKDString("划分依据", "SumTypeEnum_1", "fi-cal-common", new Object[0]));

    /**
     * Value matched against the sumType combo.
     */
    private String value;
    private String desc;

    SumTypeEnum(String value, String desc) {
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
