/*
 * Keeps or drops a whole group by the sign of its summed closing quantity, using the same A to D
 * codes as the amount filter. reduce adds periodendqty over every row while buffering the rows.
 * Afterwards it emits all of them or none, depending on the code passed to the constructor. The
 * constructor's RowMeta is reused as the output layout.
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
 * 根据数量是否展示的条件过滤是否展示
 *
 */
public class ShowCostsubelementQtyReFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    private RowMeta rowMeta;
    /**
     * Accepted codes are A for a zero total, B for nonzero, C for positive and D for negative. An
     * empty or other value emits nothing.
     */
    private String qtyShowCondition;

    public ShowCostsubelementQtyReFunction(RowMeta rowMeta, String qtyShowCondition) {
        this.rowMeta = rowMeta;
        this.qtyShowCondition = qtyShowCondition;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> rowXS, Collector collector) {
        int periodendqtyIndex = rowMeta.getFieldIndex("periodendqty");

        BigDecimal totalPeriodendqty = BigDecimal.ZERO;

        Iterator<RowX> it = rowXS.iterator();
        Set<RowX> resultRows = new HashSet<RowX>(16);
        while(it.hasNext()) {
            RowX row = it.next();

            BigDecimal periodendqty = row.getBigDecimal(periodendqtyIndex);
            // A null quantity adds zero.
            if (null == periodendqty) {
                periodendqty = BigDecimal.ZERO;
            }
            totalPeriodendqty = totalPeriodendqty.add(periodendqty);

            resultRows.add(row);
        }

        // Example: closing quantities 2, 0 and null total 2, so B and C emit all three rows while
        // A and D emit none. compareTo makes 0.000 count as zero.
        for (RowX row : resultRows) {
            if (StringUtils.isNotEmpty(qtyShowCondition)) {
                // 等于0的显示
                if ("A".equals(qtyShowCondition) && totalPeriodendqty.compareTo(BigDecimal.ZERO) == 0) {
                    collector.collect(row);
                    continue;
                }

                // 不等于0的显示
                if ("B".equals(qtyShowCondition) && totalPeriodendqty.compareTo(BigDecimal.ZERO) != 0) {
                    collector.collect(row);
                    continue;
                }

                // 大于0的显示
                if ("C".equals(qtyShowCondition) && totalPeriodendqty.compareTo(BigDecimal.ZERO) > 0) {
                    collector.collect(row);
                    continue;
                }

                // 小于0的显示
                if ("D".equals(qtyShowCondition) && totalPeriodendqty.compareTo(BigDecimal.ZERO) < 0) {
                    collector.collect(row);
                    continue;
                }
            }
        }
    }
}
