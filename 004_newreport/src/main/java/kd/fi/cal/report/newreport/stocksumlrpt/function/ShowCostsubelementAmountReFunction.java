/*
 * Keeps or drops a whole group by the sign of its summed closing amount, tested against a
 * condition code given at construction. reduce totals periodendamount over the group's rows while
 * buffering them. It then emits all buffered rows when the total matches the code, and none
 * otherwise. getResultRowMeta hands back the constructor's RowMeta unchanged.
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
import kd.bos.util.StringUtils;

/**
 * 根据金额是否展示的条件过滤是否展示
 *
 */
public class ShowCostsubelementAmountReFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    private RowMeta rowMeta;
    /**
     * One of A (total zero), B (nonzero), C (positive) or D (negative). An empty or any other
     * value lets no row through.
     */
    private String amountShowCondition;

    public ShowCostsubelementAmountReFunction(RowMeta rowMeta, String amountShowCondition) {
        this.rowMeta = rowMeta;
        this.amountShowCondition = amountShowCondition;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> rowXS, Collector collector) {
        int periodendamountIndex = rowMeta.getFieldIndex("periodendamount");

        BigDecimal totalPeriodendamount = BigDecimal.ZERO;

        Iterator<RowX> it = rowXS.iterator();
        // Rows are buffered because the decision needs the total, which is complete only after the
        // last row.
        Set<RowX> resultRows = new HashSet<RowX>(16);
        while(it.hasNext()) {
            RowX row = it.next();

            BigDecimal periodendamount = row.getBigDecimal(periodendamountIndex);
            // Null closing amounts count as zero.
            if (null == periodendamount) {
                periodendamount = BigDecimal.ZERO;
            }
            totalPeriodendamount = totalPeriodendamount.add(periodendamount);

            resultRows.add(row);
        }

        // The total is the same for each row, so the group passes or fails as one. Example:
        // closing amounts 4 and -6 total -2, so B and D emit both rows while A and C emit none.
        for (RowX row : resultRows) {
            if (StringUtils.isNotEmpty(amountShowCondition)) {
                // 等于0的显示
                if ("A".equals(amountShowCondition) && totalPeriodendamount.compareTo(BigDecimal.ZERO) == 0) {
                    collector.collect(row);
                    continue;
                }

                // 不等于0的显示
                if ("B".equals(amountShowCondition) && totalPeriodendamount.compareTo(BigDecimal.ZERO) != 0) {
                    collector.collect(row);
                    continue;
                }

                // 大于0的显示
                if ("C".equals(amountShowCondition) && totalPeriodendamount.compareTo(BigDecimal.ZERO) > 0) {
                    collector.collect(row);
                    continue;
                }

                // 小于0的显示
                if ("D".equals(amountShowCondition) && totalPeriodendamount.compareTo(BigDecimal.ZERO) < 0) {
                    collector.collect(row);
                    continue;
                }
            }
        }
    }
}
