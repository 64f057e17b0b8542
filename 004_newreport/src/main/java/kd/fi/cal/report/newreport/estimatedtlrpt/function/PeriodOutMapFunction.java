/*
 * Maps each row of the period-inflow block. Base quantity becomes the period-in quantity and
 * actual amount becomes the period-in amount. The row is tagged with the block label given at
 * construction.
 */
package kd.fi.cal.report.newreport.estimatedtlrpt.function;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.estimatedtlrpt.EstimateDtlRptParam;

public class PeriodOutMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;
    private RowMeta rowMeta;
    private String blockFlag;

    public PeriodOutMapFunction(RowMeta rowMeta, EstimateDtlRptParam reportParam, String blockFlag) {
        this.rowMeta = rowMeta;
        this.blockFlag = blockFlag;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }

    @Override
    public RowX map(RowX rowX) {

        int baseQtyIdx = rowMeta.getFieldIndex("baseqty");
        int periodInQtyIdx = rowMeta.getFieldIndex("periodinqty");
        int actualAmountIdx = rowMeta.getFieldIndex("actualamount");
        int periodInAmountIdx = rowMeta.getFieldIndex("periodinamount");
        int blockFlagIdx = rowMeta.getFieldIndex("blockflag");

        // Only the period-in columns and the block label are written. All other quantity and
        // amount columns keep whatever the incoming row held.
        rowX.set(periodInQtyIdx, rowX.getBigDecimal(baseQtyIdx));
        rowX.set(periodInAmountIdx, rowX.getBigDecimal(actualAmountIdx));
        rowX.set(blockFlagIdx, blockFlag);

        return rowX;
    }
}
