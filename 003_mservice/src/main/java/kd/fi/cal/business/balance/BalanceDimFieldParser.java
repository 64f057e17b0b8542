/*
 * Returns balance dimension field names, choosing the standard-cost set or the general set and
 * optionally adding the cost element fields.
 */
package kd.fi.cal.business.balance;

import java.util.Set;

import kd.fi.cal.common.helper.CalBalanceModelHelper;

/**
 * 余额字段解析：余额的核算维度及成本账簿
 */
public class BalanceDimFieldParser {

    /**
     * @param isStd       是否标准成本采购差异余额
     * @param withElement 是否包含成本要素、成本子要素
     * @return 可修改的字段集合
     */
    public Set<String> getBalanceFields(boolean isStd, boolean withElement) {
        Set<String> fields = isStd ? CalBalanceModelHelper.getAllStdDimField() : CalBalanceModelHelper.getAllDimField();
        // The set returned by CalBalanceModelHelper is added to directly, so it has to be mutable.
        if (withElement) {
            fields.add("costelement");
            fields.add("costsubelement");
        }
        return fields;
    }
}
