/*
 * Filters one group row by row so that rows whose four amount columns are all zero are dropped.
 * The exception is a group with no amount at all: it still shows the rows whose costsubelement
 * matches one fixed id. reduce first buffers the rows, summing the opening, inbound, outbound and
 * closing amounts and noting whether any single amount is nonzero. It then decides each row from
 * those group results and that row's own amounts. The constructor's RowMeta gives the column
 * indexes, costsubelement included, and is returned as the result layout.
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
 * 展示汇总数据 时，全期无收发 且 期初期末金额均为0的行
 *
 */
public class ShowCostsubelementReduceFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    /**
     * Source of the column indexes, including costsubelement, and the layout of emitted rows.
     */
    private RowMeta rowMeta;

    public ShowCostsubelementReduceFunction (RowMeta rowMeta) {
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
        int costsubelementIndex = rowMeta.getFieldIndex("costsubelement");

        BigDecimal totalPeriodbeginqty = BigDecimal.ZERO;
        BigDecimal totalPeriodinqty = BigDecimal.ZERO;
        BigDecimal totalPeriodoutqty = BigDecimal.ZERO;
        BigDecimal totalPeriodendqty = BigDecimal.ZERO;

        BigDecimal totalPeriodbeginamount = BigDecimal.ZERO;
        BigDecimal totalPeriodinamount = BigDecimal.ZERO;
        BigDecimal totalPeriodoutamount = BigDecimal.ZERO;
        BigDecimal totalPeriodendamount = BigDecimal.ZERO;

        Iterator<RowX> it = rowXS.iterator();
        // Buffered because every choice below depends on totals and a flag that are final only
        // after the last row. The set keeps equal rows once.
        Set<RowX> resultRows = new HashSet<RowX>(16);

        // 期初、期间收发、期末的总成本为0时，判断 行 的成本是否都为0
        boolean periodAmountAllZero = true;
        // The flag stays true only if every amount of every row is null or zero. One nonzero
        // amount anywhere clears it for the whole group.
        while(it.hasNext()) {
            RowX row = it.next();

            BigDecimal periodbeginqty = row.getBigDecimal(periodbeginqtyIndex);
            if (null == periodbeginqty) {
                periodbeginqty = BigDecimal.ZERO;
            }
            totalPeriodbeginqty = totalPeriodbeginqty.add(periodbeginqty);

            BigDecimal periodbeginamount = row.getBigDecimal(periodbeginamountIndex);
            // A null or zero amount is added as zero. Any other value is added as is and also
            // clears the flag.
            if (null != periodbeginamount && periodbeginamount.compareTo(BigDecimal.ZERO) != 0) {
                periodAmountAllZero = false;
            } else {
                periodbeginamount = BigDecimal.ZERO;
            }
            totalPeriodbeginamount = totalPeriodbeginamount.add(periodbeginamount);

            BigDecimal periodinqty = row.getBigDecimal(periodinqtyIndex);
            if (null == periodinqty) {
                periodinqty = BigDecimal.ZERO;
            }
            totalPeriodinqty = totalPeriodinqty.add(periodinqty);

            BigDecimal periodinamount = row.getBigDecimal(periodinamountIndex);
            if (null != periodinamount && periodinamount.compareTo(BigDecimal.ZERO) != 0) {
                periodAmountAllZero = false;
            } else {
                periodinamount = BigDecimal.ZERO;
            }
            totalPeriodinamount = totalPeriodinamount.add(periodinamount);

            BigDecimal periodoutqty = row.getBigDecimal(periodoutqtyIndex);
            if (null == periodoutqty) {
                periodoutqty = BigDecimal.ZERO;
            }
            totalPeriodoutqty = totalPeriodoutqty.add(periodoutqty);

            BigDecimal periodoutamount = row.getBigDecimal(periodoutamountIndex);
            if (null != periodoutamount && periodoutamount.compareTo(BigDecimal.ZERO) != 0) {
                periodAmountAllZero = false;
            } else {
                periodoutamount = BigDecimal.ZERO;
            }
            totalPeriodoutamount = totalPeriodoutamount.add(periodoutamount);

            BigDecimal periodendqty = row.getBigDecimal(periodendqtyIndex);
            if (null == periodendqty) {
                periodendqty = BigDecimal.ZERO;
            }
            totalPeriodendqty = totalPeriodendqty.add(periodendqty);

            BigDecimal periodendamount = row.getBigDecimal(periodendamountIndex);
            if (null != periodendamount && periodendamount.compareTo(BigDecimal.ZERO) != 0) {
                periodAmountAllZero = false;
            } else {
                periodendamount = BigDecimal.ZERO;
            }
            totalPeriodendamount = totalPeriodendamount.add(periodendamount);

            resultRows.add(row);
        }

        for (RowX row : resultRows) {
            // Zero totals arise in two ways: either all amounts are zero, or nonzero amounts
            // cancel. Example: an opening amount of 10 on one row and -10 on another give a zero
            // total with the flag false.
            if (totalPeriodbeginamount.compareTo(BigDecimal.ZERO) == 0
                    && totalPeriodinamount.compareTo(BigDecimal.ZERO) == 0
                    && totalPeriodoutamount.compareTo(BigDecimal.ZERO) == 0
                    && totalPeriodendamount.compareTo(BigDecimal.ZERO) == 0) {
                // 各行成本全为0时，只收集指定成本子要素的行
                if (periodAmountAllZero) {
                    // Here no row carries any amount, so only rows whose costsubelement equals the
                    // fixed id below are emitted. If the group has no such row, nothing from it
                    // appears.
                    long costsubelementId = row.getLong(costsubelementIndex);
                    if (773175233367685120L == costsubelementId) {
                        // 收集
                        collector.collect(row);
                    }
                    // Skips the per-row amount test, which every row fails when the flag is true.
                    continue;
                } else {
                    // 判断该行各成本是否为0
                    BigDecimal periodbeginamount = row.getBigDecimal(periodbeginamountIndex);
                    BigDecimal periodinamount = row.getBigDecimal(periodinamountIndex);
                    BigDecimal periodoutamount = row.getBigDecimal(periodoutamountIndex);
                    BigDecimal periodendamount = row.getBigDecimal(periodendamountIndex);
                    // In the cancelling case each row is judged alone. With the example above,
                    // both the 10 and -10 rows are emitted, while a row holding only zeros or
                    // nulls is dropped.
                    if ((null != periodbeginamount && periodbeginamount.compareTo(BigDecimal.ZERO) != 0)
                            || (null != periodinamount && periodinamount.compareTo(BigDecimal.ZERO) != 0)
                            || (null != periodoutamount && periodoutamount.compareTo(BigDecimal.ZERO) != 0)
                            || (null != periodendamount && periodendamount.compareTo(BigDecimal.ZERO) != 0)) {
                        collector.collect(row);
                    }
                }
            } else {
                // 判断该行各成本是否为0
                BigDecimal periodbeginamount = row.getBigDecimal(periodbeginamountIndex);
                BigDecimal periodinamount = row.getBigDecimal(periodinamountIndex);
                BigDecimal periodoutamount = row.getBigDecimal(periodoutamountIndex);
                BigDecimal periodendamount = row.getBigDecimal(periodendamountIndex);
                // When some total is nonzero, the same per-row test applies: a row is emitted only
                // if at least one of its four amounts is present and nonzero.
                if ((null != periodbeginamount && periodbeginamount.compareTo(BigDecimal.ZERO) != 0)
                        || (null != periodinamount && periodinamount.compareTo(BigDecimal.ZERO) != 0)
                        || (null != periodoutamount && periodoutamount.compareTo(BigDecimal.ZERO) != 0)
                        || (null != periodendamount && periodendamount.compareTo(BigDecimal.ZERO) != 0)) {
                    collector.collect(row);
                }
            }
        }
    }
}
