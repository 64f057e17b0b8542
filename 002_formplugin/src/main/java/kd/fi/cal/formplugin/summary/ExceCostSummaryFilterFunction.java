/*
 * Filters summary rows and, as a side effect, normalizes costadjustbillids and
 * costadjustbillids_tag on every row it tests. A row passes when its quantity or actual cost is
 * non-zero (nulls read as zero) or when exportflag holds any non-null value. When both constructor
 * flags are true, the extra clause for zero quantity and zero cost makes every combination pass,
 * so every row is kept.
 */
package kd.fi.cal.formplugin.summary;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.FilterFunction;
import kd.bos.algox.RowX;
import kd.bos.util.StringUtils;

public class ExceCostSummaryFilterFunction extends FilterFunction {
    private RowMeta rowMeta;
    private boolean costElementByCostAccount;
    private boolean isexcedata;

    public ExceCostSummaryFilterFunction(RowMeta rowMeta,boolean costElementByCostAccount,boolean isexcedata){
        this.rowMeta = rowMeta;
        this.costElementByCostAccount = costElementByCostAccount;
        this.isexcedata = isexcedata;
    }

    @Override
    public boolean test(RowX rowX) {
        Object costadjustbillid = rowX.get(rowMeta.getFieldIndex("costadjustbillid"));
        Object costadjustbillids = rowX.get(rowMeta.getFieldIndex("costadjustbillids"));
        boolean costAdjIdsNotEmpty = costadjustbillids != null && !StringUtils.isEmpty((String)costadjustbillids);
        // If the row has no bill id, the field is blanked. Otherwise an existing non-empty id list
        // is kept, or else the list is filled with the single id. Example: bill id 42 with ids ""
        // gives "42"; with ids "42,43" it stays "42,43".
        rowX.set(rowMeta.getFieldIndex("costadjustbillids"), costadjustbillid == null ? "" : costAdjIdsNotEmpty ? costadjustbillids.toString() : costadjustbillid.toString());

        Object costadjustbillids_tag = rowX.get(rowMeta.getFieldIndex("costadjustbillids_tag"));
        boolean costAdjIds_tag_NotEmpty = costadjustbillids_tag != null && !StringUtils.isEmpty((String)costadjustbillids_tag);
        // The tag field follows the same rule as the id list above, checked against its own
        // current value.
        rowX.set(rowMeta.getFieldIndex("costadjustbillids_tag"), costadjustbillid == null ? "" : costAdjIds_tag_NotEmpty ? costadjustbillids_tag.toString() : costadjustbillid.toString());

        BigDecimal periodendqty = rowX.getBigDecimal(rowMeta.getFieldIndex("periodendqty"));
        if (periodendqty == null) {
            periodendqty = BigDecimal.ZERO;
        }
        BigDecimal periodendactualcost = rowX.getBigDecimal(rowMeta.getFieldIndex("periodendactualcost"));
        if (periodendactualcost == null) {
            periodendactualcost = BigDecimal.ZERO;
        }
        // Only nullness matters here, so an empty string or "0" still counts as exported.
        Object exportflag = rowX.get(rowMeta.getFieldIndex("exportflag"));
        if (exportflag == null) {
            exportflag = false;
        } else {
            exportflag = true;
        }

        // With zero quantity and zero cost both covered, the whole disjunction is true for any row
        // in this branch.
        if (costElementByCostAccount && isexcedata){
            return periodendqty.compareTo(BigDecimal.ZERO) != 0
                    ||
                    periodendactualcost.compareTo(BigDecimal.ZERO) != 0
                    ||
                    periodendqty.compareTo(BigDecimal.ZERO) == 0 && periodendactualcost.compareTo(BigDecimal.ZERO) == 0
                    ||
                    (boolean) exportflag;
        }
        return periodendqty.compareTo(BigDecimal.ZERO) != 0
                ||
                periodendactualcost.compareTo(BigDecimal.ZERO) != 0
                ||
                (boolean) exportflag;
    }
}
