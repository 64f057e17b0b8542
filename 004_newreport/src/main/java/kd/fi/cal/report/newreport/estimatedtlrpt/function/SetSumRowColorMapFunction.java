/*
 * Marks begin rows, period sum rows and grand sum rows for colouring. If any of the three flag
 * columns equals one, linetype is set to one. All other rows keep their existing linetype.
 */
package kd.fi.cal.report.newreport.estimatedtlrpt.function;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.estimatedtlrpt.EstimateDtlRptParam;

public class SetSumRowColorMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;
    private RowMeta rowMeta;

    public SetSumRowColorMapFunction(RowMeta rowMeta, EstimateDtlRptParam reportParam) {
        this.rowMeta = rowMeta;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }

    @Override
    public RowX map(RowX rowX) {

        int lineTypeIdx = rowMeta.getFieldIndex("linetype");
        int beginRowIdx = rowMeta.getFieldIndex("beginrow");
        int periodSumRowIdx = rowMeta.getFieldIndex("periodsumrow");
        int sumRowIdx = rowMeta.getFieldIndex("sumrow");

        BigDecimal beginRow = rowX.getBigDecimal(beginRowIdx);
        BigDecimal periodSumRow = rowX.getBigDecimal(periodSumRowIdx);
        BigDecimal sumRow = rowX.getBigDecimal(sumRowIdx);
        // compareTo ignores scale, so a flag of 1.00 counts as one. Evaluation stops at the first
        // flag equal to one, but each flag it does read must be non-null or compareTo throws.
        if(beginRow.compareTo(BigDecimal.ONE) == 0 || periodSumRow.compareTo(BigDecimal.ONE) == 0 || sumRow.compareTo(BigDecimal.ONE) == 0)
                rowX.set(lineTypeIdx, BigDecimal.ONE);   //颜色
        return rowX;
    }
}
