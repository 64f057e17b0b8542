/*
 * Drops a whole group when its quantities and amounts add up to zero across the opening, inbound,
 * outbound and closing columns. As a grouped reduce step, reduce gets every row of one group and
 * sums those eight columns, found by name through the RowMeta given to the constructor. It then
 * emits either every buffered row unchanged or none of them. getResultRowMeta returns that same
 * RowMeta, so output rows keep the input layout.
 */
package kd.fi.cal.report.newreport.stocksumlrpt.function;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

/**
 * 展示成本要素为0成本的汇总数据 时，数量和金额全为0的行
 *
 */
public class ShowCostsubelementAllZeroReFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    /**
     * Layout of the incoming rows, used both to find the eight numeric columns by name and as the
     * output layout.
     */
    private RowMeta rowMeta;

    public ShowCostsubelementAllZeroReFunction (RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> rowXS, Collector collector) {
        int periodbeginqtyIndex = rowMeta.getFieldIndex("periodbeginqty");
        int periodbeginamountIndex = rowMeta.getFieldIndex("periodbeginamount");
        int periodinqtyIndex = rowMeta.getFieldIndex("periodinqty");
        int periodinamountIndex = rowMeta.getFieldIndex("periodinamount");
        int periodoutqtyIndex = rowMeta.getFieldIndex("periodoutqty");
        int periodoutamountIndex = rowMeta.getFieldIndex("periodoutamount");
        int periodendqtyIndex = rowMeta.getFieldIndex("periodendqty");
        int periodendamountIndex = rowMeta.getFieldIndex("periodendamount");

        // Totals start at zero, so an empty group gives all-zero totals, but with nothing buffered
        // nothing is emitted either way.
        BigDecimal totalPeriodbeginqty = BigDecimal.ZERO;
        BigDecimal totalPeriodinqty = BigDecimal.ZERO;
        BigDecimal totalPeriodoutqty = BigDecimal.ZERO;
        BigDecimal totalPeriodendqty = BigDecimal.ZERO;

        BigDecimal totalPeriodbeginamount = BigDecimal.ZERO;
        BigDecimal totalPeriodinamount = BigDecimal.ZERO;
        BigDecimal totalPeriodoutamount = BigDecimal.ZERO;
        BigDecimal totalPeriodendamount = BigDecimal.ZERO;

        Iterator<RowX> it = rowXS.iterator();
        // Rows wait here because the keep-or-drop choice needs the group totals, which are final
        // only after the last row. The set emits rows in its own iteration order and keeps rows it
        // treats as equal only once.
        Set<RowX> resultRows = new HashSet<RowX>(16);
        while(it.hasNext()) {
            RowX row = it.next();

            BigDecimal periodbeginqty = row.getBigDecimal(periodbeginqtyIndex);
            // A null cell counts as zero, so a row with missing values adds nothing to the totals.
            if (null == periodbeginqty) {
                periodbeginqty = BigDecimal.ZERO;
            }
            totalPeriodbeginqty = totalPeriodbeginqty.add(periodbeginqty);

            BigDecimal periodbeginamount = row.getBigDecimal(periodbeginamountIndex);
            if (null == periodbeginamount) {
                periodbeginamount = BigDecimal.ZERO;
            }
            totalPeriodbeginamount = totalPeriodbeginamount.add(periodbeginamount);

            BigDecimal periodinqty = row.getBigDecimal(periodinqtyIndex);
            if (null == periodinqty) {
                periodinqty = BigDecimal.ZERO;
            }
            totalPeriodinqty = totalPeriodinqty.add(periodinqty);

            BigDecimal periodinamount = row.getBigDecimal(periodinamountIndex);
            if (null == periodinamount) {
                periodinamount = BigDecimal.ZERO;
            }
            totalPeriodinamount = totalPeriodinamount.add(periodinamount);

            BigDecimal periodoutqty = row.getBigDecimal(periodoutqtyIndex);
            if (null == periodoutqty) {
                periodoutqty = BigDecimal.ZERO;
            }
            totalPeriodoutqty = totalPeriodoutqty.add(periodoutqty);

            BigDecimal periodoutamount = row.getBigDecimal(periodoutamountIndex);
            if (null == periodoutamount) {
                periodoutamount = BigDecimal.ZERO;
            }
            totalPeriodoutamount = totalPeriodoutamount.add(periodoutamount);

            BigDecimal periodendqty = row.getBigDecimal(periodendqtyIndex);
            if (null == periodendqty) {
                periodendqty = BigDecimal.ZERO;
            }
            totalPeriodendqty = totalPeriodendqty.add(periodendqty);

            BigDecimal periodendamount = row.getBigDecimal(periodendamountIndex);
            if (null == periodendamount) {
                periodendamount = BigDecimal.ZERO;
            }
            totalPeriodendamount = totalPeriodendamount.add(periodendamount);

            resultRows.add(row);
        }

        // The test reads only the group totals, so it gives the same answer for each row and the
        // group is emitted whole or not at all.
        for (RowX row : resultRows) {
            // compareTo ignores scale, so 0.00 counts as zero. Example: opening qty 5 on one row
            // and -5 on another give a quantity total of 0, but an opening amount of 3 keeps that
            // total nonzero and every row is emitted. Only when all eight totals are zero is the
            // group skipped.
            if (totalPeriodbeginqty.compareTo(BigDecimal.ZERO) == 0 && totalPeriodinqty.compareTo(BigDecimal.ZERO) == 0 &&
                    totalPeriodoutqty.compareTo(BigDecimal.ZERO) == 0 && totalPeriodendqty.compareTo(BigDecimal.ZERO) == 0 &&
                    totalPeriodbeginamount.compareTo(BigDecimal.ZERO) == 0 && totalPeriodinamount.compareTo(BigDecimal.ZERO) == 0 &&
                    totalPeriodoutamount.compareTo(BigDecimal.ZERO) == 0 && totalPeriodendamount.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            collector.collect(row);
        }
    }
}
