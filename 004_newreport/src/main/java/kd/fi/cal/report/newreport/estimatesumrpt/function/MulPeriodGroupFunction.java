/*
 * Rolls balances forward across periods within each group. The group's rows are loaded into a
 * DataSet through RowXIterator, sorted by period, and rebuilt as RowX by field name in getRowx.
 * For each row, the before-period value is taken from the previous row's period end, the period
 * end is recomputed from period-in and write-off, and init quantity and amount are accumulated.
 * Rows are emitted in period order with the input meta.
 */
package kd.fi.cal.report.newreport.estimatesumrpt.function;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Iterator;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.estimatesumrpt.common.EstimateSumRptParam;

public class MulPeriodGroupFunction extends GroupReduceFunction {
    private RowMeta rowMeta;

    public MulPeriodGroupFunction(RowMeta rowMeta, EstimateSumRptParam reportParam) {
        this.rowMeta = rowMeta;
    }

    /**
     * For example, take period 1 with before-period 10, in 5 and write-off 3, then period 2 with
     * in 4 and write-off 1. Period 1 ends at 12, period 2 starts at 12 and ends at 15; amounts
     * follow the same path.
     */
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        DataSet cur = this.createDataSet(iterable, rowMeta);
        cur = cur.orderBy(new String[]{"period"});

        BigDecimal periodendqty = null;
        BigDecimal periodendamount = null;
        BigDecimal initQty = null;
        BigDecimal initAmount = null;

        int periodEndQtyIdx = rowMeta.getFieldIndex("periodendqty");
        int periodInQtyIdx = rowMeta.getFieldIndex("periodinqty");
        int periodWFQtyIdx = rowMeta.getFieldIndex("periodwriteoffqty");
        int beforePDQtyIdx = rowMeta.getFieldIndex("beforeperiodqty");
        int initQtyIdx = rowMeta.getFieldIndex("initqty");
        int periodEndAmountIdx = rowMeta.getFieldIndex("periodendamount");
        int periodInAmountIdx = rowMeta.getFieldIndex("periodinamount");
        int periodWFAmountIdx = rowMeta.getFieldIndex("periodwriteoffamount");
        int beforePeriodAmountIdx = rowMeta.getFieldIndex("beforeperiodamount");
        int initAmountIdx = rowMeta.getFieldIndex("initamount");

        for (Row r : cur) {

            RowX rowX = this.getRowx(r);

            // The first row in period order keeps its own before-period value as the starting
            // balance. Later rows have theirs replaced by the running total, so only the earliest
            // period's opening figure carries through.
            if (periodendqty == null) {
                periodendqty = rowX.getBigDecimal(beforePDQtyIdx).add(rowX.getBigDecimal(periodInQtyIdx)).subtract(rowX.getBigDecimal(periodWFQtyIdx));
            } else {
                rowX.set(beforePDQtyIdx, periodendqty);
                periodendqty = periodendqty.add(rowX.getBigDecimal(periodInQtyIdx)).subtract(rowX.getBigDecimal(periodWFQtyIdx));
            }
            rowX.set(periodEndQtyIdx, periodendqty);

            if (periodendamount == null) {
                periodendamount = rowX.getBigDecimal(beforePeriodAmountIdx).add(rowX.getBigDecimal(periodInAmountIdx)).subtract(rowX.getBigDecimal(periodWFAmountIdx));
            } else {
                rowX.set(beforePeriodAmountIdx, periodendamount);
                periodendamount = periodendamount.add(rowX.getBigDecimal(periodInAmountIdx)).subtract(rowX.getBigDecimal(periodWFAmountIdx));
            }
            rowX.set(periodEndAmountIdx, periodendamount);

            // While the running init total is zero, it restarts from the current row's value and
            // the row keeps its own figure. Once the total is non-zero, each later row receives
            // the cumulative sum; for example, init values 0, 2, 3 become 0, 2, 5.
            if (initQty == null || initQty.compareTo(BigDecimal.ZERO) == 0) {
                initQty = rowX.getBigDecimal(initQtyIdx);
            } else {
                initQty = initQty.add(rowX.getBigDecimal(initQtyIdx));
                rowX.set(initQtyIdx, initQty);
            }
            if (initAmount == null || initAmount.compareTo(BigDecimal.ZERO) == 0) {
                initAmount = rowX.getBigDecimal(initAmountIdx);
            } else {
                initAmount = initAmount.add(rowX.getBigDecimal(initAmountIdx));
                rowX.set(initAmountIdx, initAmount);
            }
            collector.collect(rowX);
        }
    }

    /**
     * Wraps the group's rows as an Object[] stream read against the given meta, so each row's
     * values must follow that meta's field order. The iterable's iterator is taken once here, and
     * the rows are read only through the returned DataSet.
     */
    public DataSet createDataSet(Iterable<RowX> iterable, RowMeta rowMeta) {
        Algo algo = Algo.create("kd.fi.cal.report.newreport.saleestimaterpt.function.MulPeriodGroupFunction");
        Iterator<RowX> funcIterator = iterable.iterator();
        return algo.createDataSet(new RowXIterator(funcIterator), rowMeta);
    }

    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }

    /**
     * Adapts the RowX iterator to the Object[] rows that Algo.createDataSet takes, passing on each
     * row's values array.
     */
    private static class RowXIterator implements Iterator<Object[]>, Serializable {

        private static final long serialVersionUID = -8990351274825611328L;

        private Iterator<RowX> iterable;

        RowXIterator(Iterator<RowX> iterable) {
            this.iterable = iterable;
        }

        @Override
        public boolean hasNext() {
            return iterable.hasNext();
        }

        @Override
        public Object[] next() {
            return iterable.next().values();
        }
    }

    /**
     * Copies values by field name in the result meta's order, so the rebuilt row uses the same
     * indexes as rowMeta, whatever the column order of the sorted DataSet.
     */
    private RowX getRowx(Row row) {
        Field[] fields = this.getResultRowMeta().getFields();
        Object[] values = new Object[fields.length];
        for (int i = 0; i < fields.length; i++) {
            values[i] = row.get(fields[i].getName());
        }
        return new RowX(values);
    }
}
