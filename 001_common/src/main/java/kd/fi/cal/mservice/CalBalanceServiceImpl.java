package kd.fi.cal.mservice;

import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;

/**
 * 余额服务：是否使用新的期间余额表（cal_bal）。由 CalBalanceModelHelper.isNewBalance 经微服务调用。
 */
public class CalBalanceServiceImpl {

    /**
     * True when the database parameter NEW_PERIOD_BAL is on; a missing parameter means the old
     * balance (cal_balance) is in use.
     */
    public boolean isNewPeriodBal() {
        return CalDbParamServiceHelper.getBoolean(CalDbParamConstant.NEW_PERIOD_BAL);
    }
}
