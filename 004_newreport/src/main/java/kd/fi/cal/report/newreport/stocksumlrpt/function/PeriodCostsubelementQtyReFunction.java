/*
 * Group reducer that keeps or drops a whole group of rows by the sign of the group's summed
 * closing quantity, following a one-letter rule given to the constructor. Rows are copied into
 * arrays while the total is built, because the decision needs the full sum before anything is
 * emitted. Rule A passes only zero totals, B non-zero, C positive and D negative. An empty or any
 * other rule emits nothing.
 */
package kd.fi.cal.report.newreport.stocksumlrpt.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.Collector;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.util.StringUtils;

public class PeriodCostsubelementQtyReFunction extends ReduceGroupFunctionWithCollector {

	private static final long serialVersionUID = 1L;

	private RowMeta rowMeta;

	private String qtyShowCondition;

	public PeriodCostsubelementQtyReFunction(RowMeta rowMeta, String qtyShowCondition) {
		this.rowMeta = rowMeta;
		this.qtyShowCondition = qtyShowCondition;

	}

	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}

	@Override
	public void reduce(Iterator<Row> iterable, Collector collector) {
		// 根据qtyShowCondition(数量显示规则),对结果集聚合

		// 期末数量
		int periodendqtyIndex = rowMeta.getFieldIndex("periodendqty");
		// 期末数量合计
		BigDecimal totalPeriodendqty = BigDecimal.ZERO;
		List<Object[]> resultRows = new ArrayList<>(16);
		while (iterable.hasNext()) {
			Row row = iterable.next();
			BigDecimal periodendqty = row.getBigDecimal(periodendqtyIndex);
			if (null == periodendqty)
				periodendqty = BigDecimal.ZERO;
			totalPeriodendqty = totalPeriodendqty.add(periodendqty);
			// A copy is kept because the total is known only after the iterator is drained; null
			// closing quantities count as zero.
			Object[] copyRowVals = copyRow(row, rowMeta);
			resultRows.add(copyRowVals);
		}

		for (Object[] row : resultRows) {
			// The same test applies to every row of the group, so a group is emitted whole or not
			// at all; e.g. rows with 3 and -3 sum to 0 and pass only under A.
			if (StringUtils.isNotEmpty(qtyShowCondition)) {
				if ("A".equals(qtyShowCondition) && totalPeriodendqty.compareTo(BigDecimal.ZERO) == 0) {
					collector.collect(row);
				} else if ("B".equals(qtyShowCondition) && totalPeriodendqty.compareTo(BigDecimal.ZERO) != 0) {
					collector.collect(row);
				} else if ("C".equals(qtyShowCondition) && (totalPeriodendqty.compareTo(BigDecimal.ZERO) > 0)) {
					collector.collect(row);
				} else if ("D".equals(qtyShowCondition) && (totalPeriodendqty.compareTo(BigDecimal.ZERO) < 0)) {
					collector.collect(row);
				}
			}
		}
	}

	private Object[] copyRow(Row row, RowMeta rowMeta) {
		Object[] currRowVals = new Object[rowMeta.getFieldCount()];
		for (int index = 0; index < rowMeta.getFieldCount(); index++) {
			currRowVals[index] = row.get(index);
		}
		return currRowVals;
	}

}
