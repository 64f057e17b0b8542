/*
 * Turns the initqty and initamount values of each group into running totals in allperiod order.
 * Each emitted row carries the sum of its own value and every earlier row's value. The group is
 * loaded into a DataSet to sort it with orderBy, then converted back to RowX by field name.
 */
package kd.fi.cal.report.newreport.estimatedtlrpt.function;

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

public class CalculateInitDataGroupFunction extends GroupReduceFunction {

    private RowMeta rowMeta;

    public CalculateInitDataGroupFunction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        int initqtyIdx = rowMeta.getFieldIndex("initqty");
        int initamountIdx = rowMeta.getFieldIndex("initamount");

        // The totals start at zero, so the first row emits its own value.
        BigDecimal initQty = BigDecimal.ZERO;
        BigDecimal initAmount = BigDecimal.ZERO;
        DataSet dataSet = createDataSet(iterable, rowMeta);
        // Sorting on allperiod gives the order of accumulation. Rows that share an allperiod value
        // come out in an order the sort does not fix.
        dataSet = dataSet.orderBy(new String[]{"allperiod"});
        for (Row row : dataSet) {
            RowX rowx = getRowx(row);
            BigDecimal rowInitQty = rowx.getBigDecimal(initqtyIdx);
            BigDecimal rowInitAmount = rowx.getBigDecimal(initamountIdx);
            // A null value counts as zero. Example: values 5, null and 3 emit 5, 5 and 8.
            if (rowInitQty == null)
                rowInitQty = BigDecimal.ZERO;
            if (rowInitAmount == null)
                rowInitAmount = BigDecimal.ZERO;

            initQty = rowInitQty.add(initQty);
            initAmount = rowInitAmount.add(initAmount);

            // The running totals replace the row's own values. Each emitted row therefore holds
            // the cumulative figures, not the figure for its own period.
            rowx.set(initqtyIdx, initQty);
            rowx.set(initamountIdx, initAmount);

            collector.collect(rowx);
        }

    }

    public DataSet createDataSet(Iterable<RowX> iterable, RowMeta rowMeta) {
        // The name passed to Algo.create only labels the Algo instance.
        Algo algo = Algo.create("kd.fi.cal.report.newreport.saleestimatedtlrpt.function.CalculateInitDataGroupFunction");
        Iterator<RowX> funcIterator = iterable.iterator();
        return algo.createDataSet(new RowXIterator(funcIterator), rowMeta);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    /**
     * Adapts the group's RowX iterator into the Object[] rows that createDataSet expects. It reads
     * lazily, so the group iterator is consumed only once.
     */
    private static class RowXIterator implements Iterator<Object[]>, Serializable {
        private static final long serialVersionUID = -8990351274825611328L;

        private Iterator<RowX> iterable;

        RowXIterator(Iterator<RowX> iterable) {
            this.iterable = iterable;
        }

        @Override
        public boolean hasNext() {
            return this.iterable.hasNext();
        }

        @Override
        public Object[] next() {
            RowX rowValue = iterable.next();
            return rowValue.values();
        }
    }

    /**
     * Rebuilds a RowX in the field order of the result meta by reading each field by name. The
     * DataSet names therefore have to match the meta.
     */
    private RowX getRowx(Row row) {
        Field[] fields = getResultRowMeta().getFields();
        Object[] values = new Object[fields.length];
        for (int i = 0; i < fields.length; i++) {
            values[i] = row.get(fields[i].getName());
        }
        return new RowX(values);
    }
}
