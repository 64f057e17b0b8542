/*
 * Turns each row into a not-yet-written-off row. Period write-off is subtracted from period inflow
 * for both quantity and amount, and the results go into the not-written-off columns. The four
 * source columns are then zeroed, so only the difference is carried on.
 */
package kd.fi.cal.report.newreport.estimatedtlrpt.function;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

public class PeriodNotWriteOffMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;
    private RowMeta rowMeta;

    public PeriodNotWriteOffMapFunction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }

    @Override
    public RowX map(RowX rowX) {

        int periodInQtyIdx = rowMeta.getFieldIndex("periodinqty");
        int periodInAmountIdx = rowMeta.getFieldIndex("periodinamount");
        int periodWFQtyIdx = rowMeta.getFieldIndex("periodwriteoffqty");
        int periodWFAmountIdx = rowMeta.getFieldIndex("periodwriteoffamount");
        int periodNotWFQtyIdx = rowMeta.getFieldIndex("periodnotwriteoffqty");
        int periodNotWFAmountIdx = rowMeta.getFieldIndex("periodnotwriteoffamount");

        // Example: period-in quantity 10 minus write-off quantity 4 gives 6 not written off. Both
        // values must be non-null, or subtract throws, so these columns need zero-filling
        // beforehand.
        rowX.set(periodNotWFQtyIdx, rowX.getBigDecimal(periodInQtyIdx).subtract(rowX.getBigDecimal(periodWFQtyIdx)));
        rowX.set(periodNotWFAmountIdx, rowX.getBigDecimal(periodInAmountIdx).subtract(rowX.getBigDecimal(periodWFAmountIdx)));

        // Zeroing must come after the subtraction, which reads these same columns. In the reverse
        // order every difference would be zero.
        rowX.set(periodInQtyIdx, BigDecimal.ZERO);
        rowX.set(periodInAmountIdx, BigDecimal.ZERO);
        rowX.set(periodWFQtyIdx, BigDecimal.ZERO);
        rowX.set(periodWFAmountIdx, BigDecimal.ZERO);

        return rowX;
    }
}
