/*
 * Marks a source row as an opening-balance record. Its base quantity and actual amount are copied
 * into the init quantity and init amount columns, and the block flag given at construction is
 * stamped on it. When process handling is on and the row's business object is in the given set,
 * the process cost first replaces the actual amount, so the process cost is what ends up in init
 * amount.
 */
package kd.fi.cal.report.newreport.estimatesumrpt.function;

import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.estimatesumrpt.common.EstimateSumRptParam;

public class InitRecordMapFunction extends MapFunction {
    private static final long serialVersionUID = 1L;
    private RowMeta rowMeta;
    private String blockflag;
    private boolean isDealProcess;
    private Set<String> omInObjectSet;

    public InitRecordMapFunction(RowMeta rowMeta, EstimateSumRptParam reportParam, String blockflag, boolean isDealProcess, Set<String> omInObjectSet) {
        this.rowMeta = rowMeta;
        this.blockflag = blockflag;
        this.isDealProcess = isDealProcess;
        this.omInObjectSet = omInObjectSet;
    }


    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    public RowX map(RowX rowX) {
        int baseQtyIdx = rowMeta.getFieldIndex("baseqty");
        int initQtyIdx = rowMeta.getFieldIndex("initqty");
        int actualAmountIdx = rowMeta.getFieldIndex("actualamount");
        int initAmountIdx = rowMeta.getFieldIndex("initamount");
        int blockFlagIdx = rowMeta.getFieldIndex("blockflag");
        // The object set is read only in this branch, so it is not consulted when isDealProcess is
        // false.
        if (isDealProcess) {
            //业务对象在集合内时，实际金额取加工费
            int bizObjectIdx = rowMeta.getFieldIndex("bizentityobject");
            if (omInObjectSet.contains(rowX.getString(bizObjectIdx))) {
                int processCostIdx = rowMeta.getFieldIndex("processcost");
                rowX.set(actualAmountIdx, rowX.getBigDecimal(processCostIdx));
            }
        }

        rowX.set(initQtyIdx, rowX.getBigDecimal(baseQtyIdx));
        // Must follow the substitution above, so that for matching objects the process cost, not
        // the original actual amount, is copied.
        rowX.set(initAmountIdx, rowX.getBigDecimal(actualAmountIdx));
        rowX.set(blockFlagIdx, this.blockflag);
        return rowX;
    }
}
