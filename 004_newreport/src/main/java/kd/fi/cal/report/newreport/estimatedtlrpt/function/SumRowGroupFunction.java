/*
 * Collapses each group of estimate-detail rows into one grand-total row with the same schema.
 * reduce turns the group's RowX values into a DataSet through createDataSet and RowXIterator, and
 * sorts it by period with period summary rows first. It then reads each row back as a RowX through
 * getRowx, so the field indexes taken from rowMeta apply. Inward and write-off figures are summed,
 * while the not-written-off and before-period figures take the last sorted row's values, and the
 * result is flagged as a sum row.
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

public class SumRowGroupFunction extends GroupReduceFunction {
    /**
     * Schema shared by input and output rows; every index in reduce and the field order in getRowx
     * come from it.
     */
    private RowMeta rowMeta;

    public SumRowGroupFunction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        // 创建一个行对象，用于存放聚合结果
        RowX sumRowX = new RowX(this.rowMeta.getFieldCount());
        int calOrgIdx = this.rowMeta.getFieldIndex("calorg");
        int costAccountIdx = this.rowMeta.getFieldIndex("costaccount");
        int materialIdx = this.rowMeta.getFieldIndex("material");
        int materialnumIdx = this.rowMeta.getFieldIndex("materialnum");
        int baseunitIdx = this.rowMeta.getFieldIndex("baseunit");
        int currencyIdx = this.rowMeta.getFieldIndex("currency");
        int linetypeIdx = this.rowMeta.getFieldIndex("linetype");
        int periodInQtyIdx = this.rowMeta.getFieldIndex("periodinqty");
        int periodInAmountIdx = this.rowMeta.getFieldIndex("periodinamount");
        int periodWFQtyIdx = this.rowMeta.getFieldIndex("periodwriteoffqty");
        int periodWFAmountIdx = this.rowMeta.getFieldIndex("periodwriteoffamount");
        int periodNotWFQtyIdx = this.rowMeta.getFieldIndex("periodnotwriteoffqty");
        int periodNotWFAmountIdx = this.rowMeta.getFieldIndex("periodnotwriteoffamount");
        int beforePDQtyIdx = this.rowMeta.getFieldIndex("beforeperiodqty");
        int beforePDAmountIdx = this.rowMeta.getFieldIndex("beforeperiodamount");
        int beginrowIdx = this.rowMeta.getFieldIndex("beginrow");
        int periodsumrowIdx = this.rowMeta.getFieldIndex("periodsumrow");
        int sumrowIdx = this.rowMeta.getFieldIndex("sumrow");

        // Dimension ids start null and take the first non-null value met in the sorted rows; later
        // rows' values for them are ignored.
        Long calOrgId = null;
        Long costAccountId = null;
        Long materialId = null;
        Long baseunit = null;
        Long currency = null;
        BigDecimal periodInQty = null;
        BigDecimal periodInAmount = null;
        BigDecimal periodWFQty = null;
        BigDecimal periodWFAmount = null;
        BigDecimal periodNotWFQty = null;
        BigDecimal periodNotWFAmount = null;
        BigDecimal beforePDQty = null;
        BigDecimal beforePDAmount = null;

        // 取出数据并转换成DataSet对象
        // 按期间排序，同一期间内期间汇总行在前
        DataSet dataSet = this.createDataSet(iterable, this.rowMeta);
        // The order matters only for the overwritten fields below: afterwards the last row lies in
        // the latest period and follows rows with a higher periodsumrow, so its balances are the
        // ones kept.
        dataSet = dataSet.orderBy(new String[]{"period", "periodsumrow desc"});

        for (Row row : dataSet) {
            RowX rowx = getRowx(row);

            if(calOrgId == null) {
                calOrgId = rowx.getLong(calOrgIdx);
            }

            if(costAccountId == null) {
                costAccountId = rowx.getLong(costAccountIdx);
            }

            if(materialId == null) {
                materialId = rowx.getLong(materialIdx);
            }

            if(baseunit == null) {
                baseunit = rowx.getLong(baseunitIdx);
            }

            if(currency == null) {
                currency = rowx.getLong(currencyIdx);
            }

            // Running sums: a null total takes the row's value, and later rows are added to it.
            // Example: period-in quantities 5, 3 and 2 give 10.
            if(periodInQty == null) {
                periodInQty = rowx.getBigDecimal(periodInQtyIdx);
            } else {
                periodInQty = periodInQty.add(rowx.getBigDecimal(periodInQtyIdx));
            }

            if(periodInAmount == null) {
                periodInAmount = rowx.getBigDecimal(periodInAmountIdx);
            } else {
                periodInAmount = periodInAmount.add(rowx.getBigDecimal(periodInAmountIdx));
            }

            if(periodWFQty == null) {
                periodWFQty = rowx.getBigDecimal(periodWFQtyIdx);
            } else {
                periodWFQty = periodWFQty.add(rowx.getBigDecimal(periodWFQtyIdx));
            }

            if(periodWFAmount == null) {
                periodWFAmount = rowx.getBigDecimal(periodWFAmountIdx);
            } else {
                periodWFAmount = periodWFAmount.add(rowx.getBigDecimal(periodWFAmountIdx));
            }

            // These are not summed. Each row overwrites them, so the last sorted row supplies the
            // not-written-off and before-period values.
            periodNotWFQty = rowx.getBigDecimal(periodNotWFQtyIdx);
            periodNotWFAmount = rowx.getBigDecimal(periodNotWFAmountIdx);
            beforePDQty = rowx.getBigDecimal(beforePDQtyIdx);
            beforePDAmount = rowx.getBigDecimal(beforePDAmountIdx);
        }

        sumRowX.set(calOrgIdx, calOrgId);
        sumRowX.set(costAccountIdx,costAccountId);
        sumRowX.set(materialIdx, materialId);
        // The material number column carries the localized total label instead of a number.
        sumRowX.set(materialnumIdx, ResManager.loadKDString("总计","SalesEstimateDetailRptQueryPlugin_12",
            "fi-cal-report"));
        sumRowX.set(baseunitIdx, baseunit);
        sumRowX.set(currencyIdx, currency);
        sumRowX.set(periodInQtyIdx,periodInQty);
        sumRowX.set(periodInAmountIdx, periodInAmount);
        sumRowX.set(periodWFQtyIdx,periodWFQty);
        sumRowX.set(periodWFAmountIdx,periodWFAmount);
        sumRowX.set(periodNotWFQtyIdx,periodNotWFQty);
        sumRowX.set(periodNotWFAmountIdx,periodNotWFAmount);
        sumRowX.set(beforePDQtyIdx,beforePDQty);
        sumRowX.set(beforePDAmountIdx,beforePDAmount);

        // 期初行标识和期间汇总行标识置零
        sumRowX.set(beginrowIdx, BigDecimal.ZERO);
        sumRowX.set(periodsumrowIdx, BigDecimal.ZERO);

        // sumrow and linetype set to one mark the total row; the handle's final sort on sumrow
        // ascending places it after rows with a lower sumrow for the same calorg, costaccount and
        // material.
        sumRowX.set(sumrowIdx, BigDecimal.ONE);
        sumRowX.set(linetypeIdx, BigDecimal.ONE);

        // One row is emitted per group; if the loop saw no rows, all copied and summed fields are
        // null.
        collector.collect(sumRowX);
    }

    public DataSet createDataSet(Iterable<RowX> iterable, final RowMeta rowMeta) {
        // Builds a DataSet over the group's rows so that orderBy can be applied to them.
        final Algo algo = Algo.create("kd.fi.cal.report.newreport.saleestimatedtlrpt.function.PeriodSumRowGroupFunction");
        final Iterator<RowX> funcIterator = iterable.iterator();
        final Iterator iterator = new RowXIterator(funcIterator);
        return algo.createDataSet(iterator, rowMeta);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }

    /**
     * Adapts RowX to the Object[] rows that Algo.createDataSet takes, handing over each row's
     * values array.
     */
    private static class RowXIterator implements Iterator<Object[]>, Serializable {
        private static final long serialVersionUID = -8990351274825611328L;
        private Iterator<RowX> iterator;

        RowXIterator(Iterator<RowX> iterator) {
            this.iterator = iterator;
        }

        @Override
        public boolean hasNext() {
            return this.iterator.hasNext();
        }

        @Override
        public Object[] next() {
            return this.iterator.next().values();
        }
    }

    private RowX getRowx(Row row) {
        // Reads each field by name in rowMeta's order, so the returned RowX matches the indexes
        // taken from getFieldIndex in reduce.
        Field[] fields = getResultRowMeta().getFields();
        Object[] values = new Object[fields.length];
        for (int i = 0; i < fields.length; i++) {
            Object val = row.get(fields[i].getName());
            values[i] = val;
        }
        return new RowX(values);
    }
}
