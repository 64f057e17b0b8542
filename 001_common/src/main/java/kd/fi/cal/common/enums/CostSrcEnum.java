package kd.fi.cal.common.enums;

/**
 * Where a cost record entry's cost came from, the values written to t_cal_calcostrecordentry.fcostsrc.
 * EXPBILL uses the same code as CostPriceSourceTypeEnum.EXP_BILL_SPECIFICATION.
 */
public enum CostSrcEnum {

    //异常成本处理
    EXPBILL("C");

    private String value;

    CostSrcEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
