package kd.fi.cal.common.enums;

/**
 * How a cost adjust bill was created, the values of cal_costadjustbill.createtype.
 */
public enum CostAdjustBilCreateTypeEnum {

    //采购重估调整
    PUR_ADJUSTESTIMATE("A"),
    //费用暂估
    FEE_ESTIMATE("B"),
    //费用分摊
    FEE_SHARE("C"),
    //结余明细单
    END_BAL_BILL("D");

    private String value;

    CostAdjustBilCreateTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
