package kd.fi.cal.common.enums;

/**
 * Discharge (reversal) types of estimated cost records, the values of cal_costrecord.dischargetype.
 * "A" and "B" are the two types that reverse the estimate.
 */
public enum DischargeTypeEnum {

    //月初一次冲回
    BEGINPERIODCLEAR("A"),
    //单到冲回
    BILLCOMECLEAR("B"),
    //差额调整
    UNCLEAR("C");

    private String value;

    DischargeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
