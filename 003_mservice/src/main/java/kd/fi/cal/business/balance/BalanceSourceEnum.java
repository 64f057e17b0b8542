package kd.fi.cal.business.balance;

/**
 * 余额更新来源
 */
public enum BalanceSourceEnum {
    //成本更新接口
    COST_UPDATE_INTERFACE
}
