/*
 * Reports whether the new balance model is on; callers use it to decide whether to run the balance
 * update after changing cost records.
 */
package kd.fi.cal.business.helper;

import kd.fi.cal.common.helper.CalBalanceModelHelper;

/**
 * 领域余额（新余额表）
 */
public class DomainBalHelper {

    /**
     * 使用新余额表时，核算成本记录变动后需更新余额
     */
    public boolean needUpdateDomainBal() {
        return CalBalanceModelHelper.isNewBalance();
    }
}
