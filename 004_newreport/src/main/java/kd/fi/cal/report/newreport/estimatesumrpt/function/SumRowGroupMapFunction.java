/*
 * Reduces one group of rows into a single total row with the same layout as the input. reduce
 * copies the group into an Algo DataSet, sorts it by period, and walks it in that order. Opening
 * balances come from the earliest row that has them, in-period and write-off movements are added
 * up, and closing balances are taken from the last row. createDataSet and RowXIterator turn the
 * RowX stream into the Object[] rows the DataSet needs, and getRowx maps each sorted Row back to a
 * RowX by field name so the precomputed indices still apply. Columns not set explicitly receive a
 * default for their data type.
 */
package kd.fi.cal.report.newreport.estimatesumrpt.function;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.IntegerType;
import kd.bos.algo.datatype.LongType;
import kd.bos.algo.datatype.StringType;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;

/**
 * 按汇总组维度汇总
 *
 */
public class SumRowGroupMapFunction extends GroupReduceFunction {

    /**
     * Layout of input and output rows; it is also used to build the sorted DataSet and to rebuild
     * RowX values from it.
     */
    private RowMeta rowMeta;

    public SumRowGroupMapFunction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        RowX periodSumRowX = new RowX(rowMeta.getFieldCount());
        Long calorg = null;
        Long costaccount = null;
        String materialnum = ResManager.loadKDString("总计", "StockEstimateGroupQueryPlugin_19", "fi-cal-report",
                new Object[0]);
        int precision = 0;
        int amtprecision = 0;
        Long baseunit = null;
        Long currency = null;
        // Opening balances start null rather than zero because they are taken, not summed, and
        // they stay null if no row has a value.
        BigDecimal beforeperiodqty = null;
        BigDecimal beforeperiodamount = null;
        BigDecimal periodinqty = BigDecimal.ZERO;
        BigDecimal periodinamount = BigDecimal.ZERO;
        BigDecimal periodwriteoffqty = BigDecimal.ZERO;
        BigDecimal periodwriteoffamount = BigDecimal.ZERO;
        // Closing balances are replaced on each row, so the zero start only survives an empty
        // group.
        BigDecimal periodendqty = BigDecimal.ZERO;
        BigDecimal periodendamount = BigDecimal.ZERO;

        int calOrgIdx = rowMeta.getFieldIndex("calorg");
        int costAccountIdx = rowMeta.getFieldIndex("costaccount");
        int materialNumIdx = rowMeta.getFieldIndex("materialnum");
        int precisionIdx = rowMeta.getFieldIndex("precision");
        int baseunitIdx = rowMeta.getFieldIndex("baseunit");
        int amtPrecisionIdx = rowMeta.getFieldIndex("amtprecision");
        int currencyIdx = rowMeta.getFieldIndex("currency");
        int beforeperiodqtyIdx = rowMeta.getFieldIndex("beforeperiodqty");
        int beforeperiodamountIdx = rowMeta.getFieldIndex("beforeperiodamount");
        int periodinqtyIdx = rowMeta.getFieldIndex("periodinqty");
        int periodinamountIdx = rowMeta.getFieldIndex("periodinamount");
        int periodwriteoffqtyIdx = rowMeta.getFieldIndex("periodwriteoffqty");
        int periodwriteoffamountIdx = rowMeta.getFieldIndex("periodwriteoffamount");
        int periodendqtyIdx = rowMeta.getFieldIndex("periodendqty");
        int periodendamountIdx = rowMeta.getFieldIndex("periodendamount");

        // Sorting by period gives the first-row and last-row picks their meaning. With periods 1
        // and 2 holding opening qty 10 and 15, in qty 5 and 3, and closing qty 15 and 18, the row
        // gets opening 10, in 8 and closing 18.
        DataSet dataSet = this.createDataSet(iterable, rowMeta);
        dataSet = dataSet.orderBy(new String[] {"period"});
        for (Row row : dataSet) {
            // Rebuilds a RowX so the index-based getters below read rowMeta positions.
            RowX rowX = getRowx(row);
            if (calorg == null) {
                calorg = rowX.getLong(calOrgIdx);
            }
            if (costaccount == null) {
                costaccount = rowX.getLong(costAccountIdx);
            }
            // Strict comparison: the first row with the highest precision supplies the unit, and
            // later ties are ignored; the same rule applies to currency.
            if (rowX.getInteger(precisionIdx) > precision) {
                precision = rowX.getInteger(precisionIdx);
                baseunit = rowX.getLong(baseunitIdx);
            }
            if (rowX.getInteger(amtPrecisionIdx) > amtprecision) {
                amtprecision = rowX.getInteger(amtPrecisionIdx);
                currency = rowX.getLong(currencyIdx);
            }
            // First non-null value in period order, that is, the earliest period's opening
            // balance.
            if (beforeperiodqty == null) {
                beforeperiodqty = rowX.getBigDecimal(beforeperiodqtyIdx);
            }
            if (beforeperiodamount == null) {
                beforeperiodamount = rowX.getBigDecimal(beforeperiodamountIdx);
            }
            periodinqty = periodinqty.add(rowX.getBigDecimal(periodinqtyIdx));
            periodinamount = periodinamount.add(rowX.getBigDecimal(periodinamountIdx));
            periodwriteoffqty = periodwriteoffqty.add(rowX.getBigDecimal(periodwriteoffqtyIdx));
            periodwriteoffamount = periodwriteoffamount.add(rowX.getBigDecimal(periodwriteoffamountIdx));
            // The last row in period order wins, giving the latest period's closing balance.
            periodendqty = rowX.getBigDecimal(periodendqtyIdx);
            periodendamount = rowX.getBigDecimal(periodendamountIdx);
        }
        periodSumRowX.set(calOrgIdx, calorg);
        periodSumRowX.set(costAccountIdx, costaccount);
        periodSumRowX.set(materialNumIdx, materialnum);
        periodSumRowX.set(precisionIdx, precision);
        periodSumRowX.set(baseunitIdx, baseunit);
        periodSumRowX.set(amtPrecisionIdx, amtprecision);
        periodSumRowX.set(currencyIdx, currency);
        periodSumRowX.set(beforeperiodqtyIdx, beforeperiodqty);
        periodSumRowX.set(beforeperiodamountIdx, beforeperiodamount);
        periodSumRowX.set(periodinqtyIdx, periodinqty);
        periodSumRowX.set(periodinamountIdx, periodinamount);
        periodSumRowX.set(periodwriteoffqtyIdx, periodwriteoffqty);
        periodSumRowX.set(periodwriteoffamountIdx, periodwriteoffamount);
        periodSumRowX.set(periodendqtyIdx, periodendqty);
        periodSumRowX.set(periodendamountIdx, periodendamount);

        // 非合计字段列设置
        Set<Integer> existFieldIdSet = new HashSet<>(16);
        // Only explicitly set columns are protected; period, periodtype and the not-written-off
        // columns are absent, so the loop below overwrites them with their type default.
        existFieldIdSet.add(calOrgIdx);
        existFieldIdSet.add(costAccountIdx);
        existFieldIdSet.add(materialNumIdx);

        existFieldIdSet.add(precisionIdx);
        existFieldIdSet.add(baseunitIdx);
        existFieldIdSet.add(amtPrecisionIdx);
        existFieldIdSet.add(currencyIdx);
        existFieldIdSet.add(periodinqtyIdx);
        existFieldIdSet.add(periodinamountIdx);
        existFieldIdSet.add(periodwriteoffqtyIdx);
        existFieldIdSet.add(periodwriteoffamountIdx);
        existFieldIdSet.add(periodendqtyIdx);
        existFieldIdSet.add(periodendamountIdx);
        existFieldIdSet.add(beforeperiodqtyIdx);
        existFieldIdSet.add(beforeperiodamountIdx);
        // Type defaults: empty string, 0, 0L or zero, otherwise null.
        for (int fieldIdx = 0; fieldIdx < rowMeta.getFieldCount(); fieldIdx++) {
            if (!existFieldIdSet.contains(fieldIdx)) {
                DataType fieldtype = rowMeta.getField(fieldIdx).getDataType();
                if (fieldtype instanceof StringType) {
                    periodSumRowX.set(fieldIdx, "");
                } else if (fieldtype instanceof IntegerType) {
                    periodSumRowX.set(fieldIdx, 0);
                } else if (fieldtype instanceof LongType) {
                    periodSumRowX.set(fieldIdx, 0L);
                } else if (fieldtype instanceof BigDecimalType) {
                    periodSumRowX.set(fieldIdx, BigDecimal.ZERO);
                } else {
                    periodSumRowX.set(fieldIdx, null);
                }
            }
        }
        collector.collect(periodSumRowX);
    }

    public DataSet createDataSet(Iterable<RowX> iterable, RowMeta rowMeta) {
        // The DataSet pulls the group's rows through RowXIterator, reading the group's iterator as
        // it goes.
        Algo algo = Algo.create("kd.fi.cal.report.newreport.saleestimaterpt.function.SumRowGroupMapFunction");
        Iterator<RowX> funcIterator = iterable.iterator();
        DataSet dataSet = algo.createDataSet(new RowXIterator(funcIterator), rowMeta);
        return dataSet;
    }

    /**
     * Adapts the group's RowX iterator to the Object[] rows that Algo.createDataSet accepts.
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
            // Hands over each RowX's value array; positions match because the DataSet is built
            // with the same rowMeta.
            return iterable.next().values();
        }
    }

    /**
     * Output rows use the input layout unchanged.
     */
    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    /**
     * Reads every field by name from the sorted Row in rowMeta order, so position i of the result
     * matches index i as used by reduce.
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
