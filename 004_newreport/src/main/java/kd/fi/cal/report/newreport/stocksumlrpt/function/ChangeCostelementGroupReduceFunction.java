/*
 * Merges a group of cost element rows into one row. The first row is copied as the base. Each
 * later row raises the four quantity columns to the larger value and adds into the four amount
 * columns. An empty group emits nothing.
 */
package kd.fi.cal.report.newreport.stocksumlrpt.function;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Iterator;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

/**
 * 合并成本要素行（成本子要素含合计时）：每组输出一行，其它列取首行，
 * 期初、收入、发出、期末的数量取最大值（各要素行的数量相同），金额相加。
 */
public class ChangeCostelementGroupReduceFunction extends GroupReduceFunction {

	private static final long serialVersionUID = 1L;

	private static final String[] QTY_FIELDS = new String[]{"periodbeginqty", "periodinqty", "periodoutqty", "periodendqty"};

	private static final String[] AMOUNT_FIELDS = new String[]{"periodbeginamount", "periodinamount", "periodoutamount", "periodendamount"};

	private RowMeta rowMeta;

	public ChangeCostelementGroupReduceFunction(RowMeta rowMeta) {
		this.rowMeta = rowMeta;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}

	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		RowX resultRow = null;
		Iterator<RowX> it = iterable.iterator();
		while (it.hasNext()) {
			RowX row = it.next();
			if (resultRow == null) {
				// The copy keeps every other column of the first row as it is; later rows touch
				// only the quantity and amount columns.
				resultRow = new RowX(Arrays.copyOf(row.values(), rowMeta.getFieldCount()));
				continue;
			}
			for (String qtyField : QTY_FIELDS) {
				int index = rowMeta.getFieldIndex(qtyField, false);
				// A null value in a later row is ignored, and a null in the result is replaced by
				// the later row's value. Example: quantities 5 and 5 stay 5, while amounts 30 and
				// 20 give 50.
				if (index >= 0 && row.getBigDecimal(index) != null
						&& (resultRow.getBigDecimal(index) == null || row.getBigDecimal(index).compareTo(resultRow.getBigDecimal(index)) > 0)) {
					resultRow.set(index, row.getBigDecimal(index));
				}
			}
			for (String amountField : AMOUNT_FIELDS) {
				int index = rowMeta.getFieldIndex(amountField, false);
				if (index >= 0 && row.getBigDecimal(index) != null) {
					BigDecimal amount = resultRow.getBigDecimal(index);
					resultRow.set(index, amount == null ? row.getBigDecimal(index) : amount.add(row.getBigDecimal(index)));
				}
			}
		}
		if (resultRow != null) {
			collector.collect(resultRow);
		}
	}
}
