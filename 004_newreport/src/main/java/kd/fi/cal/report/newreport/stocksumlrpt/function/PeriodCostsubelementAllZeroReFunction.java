/*
 * Keeps or drops whole groups based on the totals of a list of quantity and amount columns. Each
 * row is buffered as an Object array, because the decision needs the totals of the whole group.
 * The protected constructor lets a subclass pass its own column list; the public one uses all
 * eight begin, in, out and end columns.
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

/**
 * 展示成本要素为0成本的汇总数据 时，数量和金额全为0的行（按期间汇总）
 */
public class PeriodCostsubelementAllZeroReFunction extends ReduceGroupFunctionWithCollector {

	private static final long serialVersionUID = 1L;

	private RowMeta rowMeta;

	private String[] totalFields;

	public PeriodCostsubelementAllZeroReFunction(RowMeta rowMeta) {
		this(rowMeta, new String[]{"periodbeginqty", "periodbeginamount", "periodinqty", "periodinamount",
				"periodoutqty", "periodoutamount", "periodendqty", "periodendamount"});
	}

	protected PeriodCostsubelementAllZeroReFunction(RowMeta rowMeta, String[] totalFields) {
		this.rowMeta = rowMeta;
		this.totalFields = totalFields;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}

	/**
	 * Drops the whole group when the total of each of its fields (here every begin, in, out and end quantity and
	 * amount) is zero; otherwise emits every row of the group.
	 */
	@Override
	public void reduce(Iterator<Row> iterable, Collector collector) {
		int[] totalIndexes = new int[totalFields.length];
		for (int i = 0; i < totalFields.length; i++) {
			totalIndexes[i] = rowMeta.getFieldIndex(totalFields[i]);
		}
		// 各数量、金额合计
		BigDecimal[] totals = new BigDecimal[totalFields.length];
		for (int i = 0; i < totals.length; i++) {
			totals[i] = BigDecimal.ZERO;
		}
		List<Object[]> resultRows = new ArrayList<>(16);
		while (iterable.hasNext()) {
			Row row = iterable.next();
			for (int i = 0; i < totalIndexes.length; i++) {
				// A null value counts as zero in the total.
				BigDecimal value = row.getBigDecimal(totalIndexes[i]);
				if (null != value)
					totals[i] = totals[i].add(value);
			}
			resultRows.add(copyRow(row, rowMeta));
		}

		// One non-zero total is enough to keep the group. Totals are tested, not rows. Example:
		// rows with in-quantities 5 and -5 total 0, so if every other total is also 0 the group is
		// dropped, even though each row is non-zero.
		for (BigDecimal total : totals) {
			if (total.compareTo(BigDecimal.ZERO) != 0) {
				for (Object[] row : resultRows) {
					collector.collect(row);
				}
				return;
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
