/*
 * Supplies the entry actual cost, entry.actualcost, as the amount the parent sums per bill for
 * reconciliation.
 */
package kd.fi.cal.business.account;

import java.util.Map;

/**
 * 核算成本记录对账数据，金额为分录实际成本
 */
public class CostRecordAccount4Frm extends AbstractAccount4Frm {

    public CostRecordAccount4Frm(Map<String, Object> paramMap) {
        super(paramMap);
    }

    @Override
    protected String getAmountField() {
        return "entry.actualcost";
    }
}
