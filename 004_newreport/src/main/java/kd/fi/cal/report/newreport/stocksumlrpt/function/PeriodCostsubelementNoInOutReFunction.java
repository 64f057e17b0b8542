package kd.fi.cal.report.newreport.stocksumlrpt.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.Collector;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * 展示期间无收发的汇总数据 时，期间收发 全为0的行（按期间汇总）
 */
public class PeriodCostsubelementNoInOutReFunction extends ReduceGroupFunctionWithCollector {

	private static final long serialVersionUID = 1L;

	private RowMeta rowMeta;

	public PeriodCostsubelementNoInOutReFunction(RowMeta rowMeta) {
		this.rowMeta = rowMeta;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}

	/**
	 * Drops the whole group when its in and out quantity and amount totals are all zero;
	 * otherwise emits every row of the group.
	 */
	@Override
	public void reduce(Iterator<Row> iterable, Collector collector) {
		// 期间收入数量、金额
		int periodinqtyIndex = rowMeta.getFieldIndex("periodinqty");
		int periodinamountIndex = rowMeta.getFieldIndex("periodinamount");
		// 期间发出数量、金额
		int periodoutqtyIndex = rowMeta.getFieldIndex("periodoutqty");
		int periodoutamountIndex = rowMeta.getFieldIndex("periodoutamount");

		BigDecimal totalPeriodinqty = BigDecimal.ZERO;
		BigDecimal totalPeriodinamount = BigDecimal.ZERO;
		BigDecimal totalPeriodoutqty = BigDecimal.ZERO;
		BigDecimal totalPeriodoutamount = BigDecimal.ZERO;
		// 缓存原始行，汇总后再过滤
		List<Object[]> resultRows = new ArrayList<>(16);
		while (iterable.hasNext()) {
			Row row = iterable.next();
			totalPeriodinqty = totalPeriodinqty.add(zeroIfNull(row.getBigDecimal(periodinqtyIndex)));
			totalPeriodinamount = totalPeriodinamount.add(zeroIfNull(row.getBigDecimal(periodinamountIndex)));
			totalPeriodoutqty = totalPeriodoutqty.add(zeroIfNull(row.getBigDecimal(periodoutqtyIndex)));
			totalPeriodoutamount = totalPeriodoutamount.add(zeroIfNull(row.getBigDecimal(periodoutamountIndex)));
			resultRows.add(copyRow(row, rowMeta));
		}

		if (totalPeriodinqty.compareTo(BigDecimal.ZERO) == 0 && totalPeriodinamount.compareTo(BigDecimal.ZERO) == 0
				&& totalPeriodoutqty.compareTo(BigDecimal.ZERO) == 0 && totalPeriodoutamount.compareTo(BigDecimal.ZERO) == 0) {
			return;
		}
		for (Object[] row : resultRows) {
			collector.collect(row);
		}
	}

	private BigDecimal zeroIfNull(BigDecimal value) {
		return value == null ? BigDecimal.ZERO : value;
	}

	private Object[] copyRow(Row row, RowMeta rowMeta) {
		Object[] currRowVals = new Object[rowMeta.getFieldCount()];
		for (int index = 0; index < rowMeta.getFieldCount(); index++) {
			currRowVals[index] = row.get(index);
		}
		return currRowVals;
	}

}
