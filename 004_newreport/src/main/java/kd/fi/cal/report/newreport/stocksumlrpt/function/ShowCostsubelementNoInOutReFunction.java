/*
 * Removes groups that had no inbound or outbound movement in the period. reduce sums inbound and
 * outbound quantity and amount over all rows of a group while buffering the rows. It emits every
 * row only when at least one of those four totals is nonzero; opening and closing columns are
 * never read. The RowMeta from the constructor supplies the column indexes and is returned as the
 * result layout.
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
 * 展示期间无收发的汇总数据 时，期间收发 全为0的行
 *
 */
public class ShowCostsubelementNoInOutReFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    private RowMeta rowMeta;

    public ShowCostsubelementNoInOutReFunction (RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> rowXS, Collector collector) {
        int periodinqtyIndex = rowMeta.getFieldIndex("periodinqty");
        int periodinamountIndex = rowMeta.getFieldIndex("periodinamount");
        int periodoutqtyIndex = rowMeta.getFieldIndex("periodoutqty");
        int periodoutamountIndex = rowMeta.getFieldIndex("periodoutamount");

        BigDecimal totalPeriodinqty = BigDecimal.ZERO;
        BigDecimal totalPeriodoutqty = BigDecimal.ZERO;

        BigDecimal totalPeriodinamount = BigDecimal.ZERO;
        BigDecimal totalPeriodoutamount = BigDecimal.ZERO;

        Iterator<RowX> it = rowXS.iterator();
        // The totals are final only after the whole group is read, so rows wait here. The set
        // keeps equal rows once and emits them in its own order.
        Set<RowX> resultRows = new HashSet<RowX>(16);
        while(it.hasNext()) {
            RowX row = it.next();

            BigDecimal periodinqty = row.getBigDecimal(periodinqtyIndex);
            // Missing values are added as zero.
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

            resultRows.add(row);
        }

        for (RowX row : resultRows) {
            // One nonzero total is enough to keep the group. Example: inbound qty 3 on one row and
            // -3 on another cancel to zero, and if inbound amount and both outbound totals are
            // also zero, the group is skipped. A single outbound amount of 1 would keep every row.
            if (totalPeriodinqty.compareTo(BigDecimal.ZERO) == 0 && totalPeriodinamount.compareTo(BigDecimal.ZERO) == 0 &&
                    totalPeriodoutqty.compareTo(BigDecimal.ZERO) == 0 && totalPeriodoutamount.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            collector.collect(row);
        }
    }
}
