/*
 * Maps each row of one report block. Base quantity is copied into the initial quantity column and
 * actual amount into the initial amount column. The row is then stamped with the block label given
 * at construction.
 */
package kd.fi.cal.report.newreport.estimatedtlrpt.function;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.estimatedtlrpt.EstimateDtlRptParam;

public class InitRecordMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;
    private RowMeta rowMeta;
    private String blockFlag;

    public InitRecordMapFunction(RowMeta rowMeta, EstimateDtlRptParam reportParam, String blockFlag) {
        this.rowMeta = rowMeta;
        this.blockFlag = blockFlag;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }

    @Override
    public RowX map(RowX rowX) {

        // Indexes are resolved from the row meta on every call, so the meta must contain all five
        // field names.
        int baseQtyIdx = rowMeta.getFieldIndex("baseqty");
        int initQtyIdx = rowMeta.getFieldIndex("initqty");
        int actualAmountIdx = rowMeta.getFieldIndex("actualamount");
        int initAmountIdx = rowMeta.getFieldIndex("initamount");
        int blockFlagIdx = rowMeta.getFieldIndex("blockflag");

        // The row passed in is changed in place and returned. The quantity and amount columns it
        // came with keep their values.
        rowX.set(initQtyIdx, rowX.getBigDecimal(baseQtyIdx));
        rowX.set(initAmountIdx, rowX.getBigDecimal(actualAmountIdx));
        rowX.set(blockFlagIdx, blockFlag);

        return rowX;
    }
}
