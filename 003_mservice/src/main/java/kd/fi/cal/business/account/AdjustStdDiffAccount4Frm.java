/*
 * Supplies the entry adjustment amount, entryentity.adjustamt, as the amount the parent sums per
 * bill.
 */
package kd.fi.cal.business.account;

import java.util.Map;

/**
 * 成本调整单、标准成本差异单对账数据，金额为分录调整金额
 */
public class AdjustStdDiffAccount4Frm extends AbstractAccount4Frm {

    public AdjustStdDiffAccount4Frm(Map<String, Object> paramMap) {
        super(paramMap);
    }

    @Override
    protected String getAmountField() {
        return "entryentity.adjustamt";
    }
}
