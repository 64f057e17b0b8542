/*
 * Builds one period subtotal row per group. reduce turns the group's RowX values into a temporary
 * data set via createDataSet and RowXIterator, then sorts it with begin rows first, followed by
 * book date, audit date, bill number and entry. Walking the sorted rows, it keeps the first
 * non-null value of each key column and sums the period-in, write-off and not-written-off figures.
 * The before-period figures are taken from the last sorted row. The emitted row holds a localized
 * subtotal label in the material number column, plus flags marking it a period sum row.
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
import kd.bos.dataentity.resource.ResManager;

/**
 * 本期合计
 */
public class PeriodSumRowGroupFunction extends GroupReduceFunction {
    /**
     * Serves as both the input and the output layout. Every index in reduce and the column order
     * in getRowx come from it.
     */
    private RowMeta rowMeta;
    public PeriodSumRowGroupFunction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        // Starts with one empty slot per field. Fields not set below, such as bill number or
        // dates, stay null in the subtotal row.
        RowX periodRowX = new RowX(rowMeta.getFieldCount());
        int calOrgIdx = rowMeta.getFieldIndex("calorg");
        int costAccountIdx = rowMeta.getFieldIndex("costaccount");
        int materialIdx = rowMeta.getFieldIndex("material");
        int materialNumIdx = rowMeta.getFieldIndex("materialnum");
        int periodIdx = rowMeta.getFieldIndex("period");
        int baseunitIdx = rowMeta.getFieldIndex("baseunit");
        int currencyIdx = rowMeta.getFieldIndex("currency");
        int lineTypeIdx = rowMeta.getFieldIndex("linetype");

        int periodInQtyIdx = rowMeta.getFieldIndex("periodinqty");
        int periodInAmountIdx = rowMeta.getFieldIndex("periodinamount");
        int periodWFQtyIdx = rowMeta.getFieldIndex("periodwriteoffqty");
        int periodWFAmountIdx = rowMeta.getFieldIndex("periodwriteoffamount");
        int periodNotWFQtyIdx = rowMeta.getFieldIndex("periodnotwriteoffqty");
        int periodNotWFAmountIdx = rowMeta.getFieldIndex("periodnotwriteoffamount");
        int beforePDQtyIdx = rowMeta.getFieldIndex("beforeperiodqty");
        int beforePDAmountIdx = rowMeta.getFieldIndex("beforeperiodamount");
        int beginRowIdx = rowMeta.getFieldIndex("beginrow");
        int periodSumRowIdx = rowMeta.getFieldIndex("periodsumrow");
        int sumRowIdx = rowMeta.getFieldIndex("sumrow");

        // Each key holds the first non-null value met in sort order. Later rows never replace it,
        // even when their value differs.
        Long calOrgId = null;
        Long costAccountId = null;
        Long materialId = null;
        Long periodId = null;
        Long baseunit = null;
        Long currency = null;

        // Running totals. A null total takes the row's value as it stands. Adding a null row value
        // to a non-null total throws, so these columns are expected to be zero-filled.
        BigDecimal periodInQty = null;
        BigDecimal periodInAmount = null;
        BigDecimal periodWFQty = null;
        BigDecimal periodWFAmount = null;
        BigDecimal periodNotWFQty = null;
        BigDecimal periodNotWFAmount = null;
        BigDecimal beforePDQty = null;
        BigDecimal beforePDAmount = null;

        // Try-with-resources closes both data sets when the loop ends. With "beginrow desc", a row
        // whose beginrow is 1 sorts ahead of rows with 0, so any begin row comes first.
        try (DataSet srcDataSet = createDataSet(iterable, rowMeta);
             DataSet dataSet = srcDataSet.orderBy(new String[]{"beginrow desc", "bookdate", "auditdate", "billno", "entryid"})) {
        for (Row row : dataSet) {
            // getRowx rebuilds the row by field name in result-meta order, so the indexes computed
            // above apply to it.
            RowX rowX = this.getRowx(row); //bos.algo.Row  ->   bos.algox.RowX
            if (calOrgId == null)
                calOrgId = rowX.getLong(calOrgIdx);
            if (costAccountId == null)
                costAccountId = rowX.getLong(costAccountIdx);
            if (materialId == null)
                materialId = rowX.getLong(materialIdx);
            if (periodId == null)
                periodId = rowX.getLong(periodIdx);
            if (baseunit == null)
                baseunit = rowX.getLong(baseunitIdx);
            if (currency == null)
                currency = rowX.getLong(currencyIdx);

            // Example: period-in quantities 5, 3 and 2 in three rows give a total of 10.
            if (periodInQty == null)
                periodInQty = rowX.getBigDecimal(periodInQtyIdx);
            else
                periodInQty = periodInQty.add(rowX.getBigDecimal(periodInQtyIdx));
            if (periodInAmount == null)
                periodInAmount = rowX.getBigDecimal(periodInAmountIdx);
            else
                periodInAmount = periodInAmount.add(rowX.getBigDecimal(periodInAmountIdx));

            if (periodWFQty == null)
                periodWFQty = rowX.getBigDecimal(periodWFQtyIdx);
            else
                periodWFQty = periodWFQty.add(rowX.getBigDecimal(periodWFQtyIdx));
            if (periodWFAmount == null)
                periodWFAmount = rowX.getBigDecimal(periodWFAmountIdx);
            else
                periodWFAmount = periodWFAmount.add(rowX.getBigDecimal(periodWFAmountIdx));

            if (periodNotWFQty == null)
                periodNotWFQty = rowX.getBigDecimal(periodNotWFQtyIdx);
            else
                periodNotWFQty = periodNotWFQty.add(rowX.getBigDecimal(periodNotWFQtyIdx));
            if (periodNotWFAmount == null)
                periodNotWFAmount = rowX.getBigDecimal(periodNotWFAmountIdx);
            else
                periodNotWFAmount = periodNotWFAmount.add(rowX.getBigDecimal(periodNotWFAmountIdx));

            // These are overwritten on every row, not summed, so the value that remains belongs to
            // the last row in sort order.
            beforePDQty = rowX.getBigDecimal(beforePDQtyIdx);
            beforePDAmount = rowX.getBigDecimal(beforePDAmountIdx);
        }
        }

        // If the loop read no rows, the subtotal row is still emitted with null keys and totals.
        periodRowX.set(calOrgIdx, calOrgId);
        periodRowX.set(costAccountIdx, costAccountId);
        periodRowX.set(materialIdx, materialId);
        // Instead of a material number, this column carries the localized subtotal text.
        periodRowX.set(materialNumIdx, ResManager.loadKDString("本期合计", "SalesEstimateDetailRptQueryPlugin_10", "fi-cal-report", new Object[0]));
        periodRowX.set(periodIdx, periodId);
        periodRowX.set(baseunitIdx, baseunit);
        periodRowX.set(currencyIdx, currency);

        periodRowX.set(periodInQtyIdx, periodInQty);
        periodRowX.set(periodInAmountIdx, periodInAmount);
        periodRowX.set(periodWFQtyIdx, periodWFQty);
        periodRowX.set(periodWFAmountIdx, periodWFAmount);
        periodRowX.set(periodNotWFQtyIdx, periodNotWFQty);
        periodRowX.set(periodNotWFAmountIdx, periodNotWFAmount);
        periodRowX.set(beforePDQtyIdx, beforePDQty);
        periodRowX.set(beforePDAmountIdx, beforePDAmount);

        // Flags: not a begin row, a period sum row, not a grand sum row. SetSumRowColorMapFunction
        // writes the same linetype value 1 for flagged rows.
        periodRowX.set(beginRowIdx, BigDecimal.ZERO);
        periodRowX.set(periodSumRowIdx, BigDecimal.ONE);
        periodRowX.set(sumRowIdx, BigDecimal.ZERO);
        periodRowX.set(lineTypeIdx, BigDecimal.ONE);  //颜色值
        // Exactly one row is collected per group.
        collector.collect(periodRowX);

    }

    /**
     * Lets Algo read the group as Object[] rows laid out by the given meta. The group's iterator
     * is drawn once and read lazily as the data set is consumed.
     */
    public DataSet createDataSet(Iterable<RowX> iterable, RowMeta rowMeta) {
        Algo algo = Algo.create("kd.fi.cal.report.newreport.saleestimatedtlrpt.function.PeriodSumRowGroupFunction");
        Iterator<RowX> funcIterator = iterable.iterator();
        RowXIterator rowXIterator = new RowXIterator(funcIterator);
        DataSet dataSet = algo.createDataSet(rowXIterator, rowMeta);
        return dataSet;
    }


    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    /**
     * Adapts an Iterator of RowX into an Iterator of Object[] by handing out each row's values
     * array.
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
            RowX row = this.iterable.next();
            return row.values();
        }
    }

    /**
     * Copies values by field name in result-meta order. The new RowX then lines up with the
     * rowMeta indexes whatever the column order of the sorted data set.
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
