/*
 * Drops rows with no activity. Within each group, a row is collected only when at least one of ten
 * fields is non-zero: the before-period, period-in, period write-off, period not-written-off and
 * period-end values, each as a quantity and an amount. Rows are neither changed nor merged, so the
 * output meta is the input meta.
 */
package kd.fi.cal.report.newreport.estimatesumrpt.function;

import java.math.BigDecimal;
import java.util.Iterator;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

public class DeleteZeroDataGroupFunction extends GroupReduceFunction {
    private RowMeta rowMeta;

    public DeleteZeroDataGroupFunction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    /**
     * Each row of the group is tested on its own, so a group whose rows are all zero yields
     * nothing.
     */
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        Iterator<RowX> iterator = iterable.iterator();
        while (iterator.hasNext()) {
            RowX rowX = iterator.next();
            BigDecimal beforePDQty = rowX.getBigDecimal(rowMeta.getFieldIndex("beforeperiodqty"));
            BigDecimal beforePDAmount = rowX.getBigDecimal(rowMeta.getFieldIndex("beforeperiodamount"));
            BigDecimal periodInQty = rowX.getBigDecimal(rowMeta.getFieldIndex("periodinqty"));
            BigDecimal periodInAmount = rowX.getBigDecimal(rowMeta.getFieldIndex("periodinamount"));
            BigDecimal periodWFQty = rowX.getBigDecimal(rowMeta.getFieldIndex("periodwriteoffqty"));
            BigDecimal periodWFAmount = rowX.getBigDecimal(rowMeta.getFieldIndex("periodwriteoffamount"));

            BigDecimal periodNotWFQty = rowX.getBigDecimal(rowMeta.getFieldIndex("periodnotwriteoffqty"));
            BigDecimal periodNotWFAmount = rowX.getBigDecimal(rowMeta.getFieldIndex("periodnotwriteoffamount"));

            BigDecimal periodEndQty = rowX.getBigDecimal(rowMeta.getFieldIndex("periodendqty"));
            BigDecimal periodEndAmount = rowX.getBigDecimal(rowMeta.getFieldIndex("periodendamount"));

            // A single non-zero value keeps the row; for example, a row whose only non-zero field
            // is periodendamount 0.01 is still emitted. isNotEqZero calls compareTo on each value,
            // so a null in any of these ten fields throws.
            if (this.isNotEqZero(beforePDQty)
                    || this.isNotEqZero(beforePDAmount)
                    || this.isNotEqZero(periodInQty)
                    || this.isNotEqZero(periodInAmount)
                    || this.isNotEqZero(periodWFQty)
                    || this.isNotEqZero(periodWFAmount)
                    || this.isNotEqZero(periodNotWFQty)
                    || this.isNotEqZero(periodNotWFAmount)
                    || this.isNotEqZero(periodEndQty)
                    || this.isNotEqZero(periodEndAmount)) {
                collector.collect(rowX);
            }
        }

    }

    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }

    /**
     * Uses compareTo rather than equals, so zero at any scale, such as 0.00, counts as zero.
     */
    private boolean isNotEqZero(BigDecimal qty) {
        if (qty.compareTo(BigDecimal.ZERO) != 0) {
            return true;
        } else {
            return false;
        }
    }
}
