/*
 * Keeps or drops each group of rows based on the sign of its total end amount and the amount show
 * condition given at construction. Rows are copied into Object arrays and buffered while the total
 * is summed. Then either all of them are emitted or none.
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

/**
 * 根据金额是否展示的条件过滤是否展示（按期间汇总）
 */
public class PeriodCostsubelementAmountReFunction extends ReduceGroupFunctionWithCollector {

	private static final long serialVersionUID = 1L;

	private RowMeta rowMeta;

	private String amountShowCondition;

	public PeriodCostsubelementAmountReFunction(RowMeta rowMeta, String amountShowCondition) {
		this.rowMeta = rowMeta;
		this.amountShowCondition = amountShowCondition;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}

	/**
	 * Every row in the group is kept or dropped together, depending on the group's total end
	 * amount. An empty group emits nothing.
	 */
	@Override
	public void reduce(Iterator<Row> iterable, Collector collector) {
		// 根据amountShowCondition(金额显示规则),对结果集聚合

		// 期末金额
		int periodendamountIndex = rowMeta.getFieldIndex("periodendamount");
		// 期末金额合计
		BigDecimal totalPeriodendamount = BigDecimal.ZERO;
		List<Object[]> resultRows = new ArrayList<>(16);
		while (iterable.hasNext()) {
			Row row = iterable.next();
			BigDecimal periodendamount = row.getBigDecimal(periodendamountIndex);
			// A null end amount counts as zero. A group whose end amounts are all null therefore
			// totals 0 and passes condition A.
			if (null == periodendamount)
				periodendamount = BigDecimal.ZERO;
			totalPeriodendamount = totalPeriodendamount.add(periodendamount);
			resultRows.add(copyRow(row, rowMeta));
		}

		// The condition is tested per row, but the total is fixed for the group, so every row gets
		// the same outcome. Example: end amounts 100 and -100 total 0, so both rows show under A
		// and neither shows under B, C or D. End amounts 100 and 20 total 120, so both show under
		// B and C.
		for (Object[] row : resultRows) {
			// A: total zero. B: total nonzero. C: total positive. D: total negative. An empty or
			// unknown condition drops every row.
			if (StringUtils.isNotEmpty(amountShowCondition)) {
				if ("A".equals(amountShowCondition) && totalPeriodendamount.compareTo(BigDecimal.ZERO) == 0) {
					collector.collect(row);
				} else if ("B".equals(amountShowCondition) && totalPeriodendamount.compareTo(BigDecimal.ZERO) != 0) {
					collector.collect(row);
				} else if ("C".equals(amountShowCondition) && (totalPeriodendamount.compareTo(BigDecimal.ZERO) > 0)) {
					collector.collect(row);
				} else if ("D".equals(amountShowCondition) && (totalPeriodendamount.compareTo(BigDecimal.ZERO) < 0)) {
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
