/*
 * Spreads one group of balance rows over the report periods. Rows are first bucketed by a key
 * built from every column except the period columns and the decimal columns; the LinkedHashMap
 * keeps the buckets in first-seen order. Then, for each listed period in ascending order, a bucket
 * either re-emits its rows of that exact period or passes its rows of the latest earlier period
 * through copyRow as carried-forward rows. The carried rows are built only from input rows, never
 * from rows made for another period.
 */
package kd.fi.cal.report.newreport.stocksumlrpt.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

/**
 * 余额数据按报表期间展开（每组为一个核算组织、成本账簿、物料）。
 * 维度相同（除年、月、期间和小数列外各列相同）的余额行中，期间（年*100+月）在报表期间内的行原样输出；
 * 报表期间中没有余额行的，取其前最近一期的行补一行：期初=期末，收入、发出为0，期末不变。
 * 早于报表期间的行只用于补行，晚于报表期间的行不输出。
 */
public class ChangeBalDataDataGroupReduceFunction extends GroupReduceFunction {

	private static final long serialVersionUID = 1L;

	private static final List<String> PERIOD_FIELDS = Arrays.asList("year", "month", "periodnumber", "endperiod");

	private RowMeta rowMeta;

	private List<Integer> periodNumberList;

	public ChangeBalDataDataGroupReduceFunction(RowMeta rowMeta, List<Integer> periodNumberList) {
		this.rowMeta = rowMeta;
		// The list is copied before sorting, so the caller's list keeps its order. Each period is
		// matched independently, so the sort only fixes the order of the output.
		this.periodNumberList = new ArrayList<>(periodNumberList);
		Collections.sort(this.periodNumberList);
	}

	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}

	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		int yearIndex = rowMeta.getFieldIndex("year");
		int monthIndex = rowMeta.getFieldIndex("month");
		// 按维度归集余额行
		Map<List<Object>, List<RowX>> dimRows = new LinkedHashMap<>(16);
		Iterator<RowX> it = iterable.iterator();
		while (it.hasNext()) {
			RowX row = it.next();
			// Two rows fall into the same bucket only when every non-period, non-decimal value is
			// equal, as judged by List.equals.
			List<Object> dimKey = new ArrayList<>(rowMeta.getFieldCount());
			for (int index = 0; index < rowMeta.getFieldCount(); index++) {
				if (!PERIOD_FIELDS.contains(rowMeta.getField(index).getName())
						&& !DataType.BigDecimalType.equals(rowMeta.getDataType(index))) {
					dimKey.add(row.get(index));
				}
			}
			dimRows.computeIfAbsent(dimKey, k -> new ArrayList<>(16)).add(row);
		}

		for (List<RowX> rows : dimRows.values()) {
			for (Integer periodNumber : periodNumberList) {
				// 本期的行，以及本期之前最近一期的行
				List<RowX> periodRows = new ArrayList<>(16);
				List<RowX> lastRows = new ArrayList<>(16);
				// Tracks the latest period below the target seen so far. Rows of an equal period
				// accumulate, and a later period clears the list.
				int lastPeriod = Integer.MIN_VALUE;
				for (RowX row : rows) {
					// Example: year 2024, month 3 gives 202403. The listed period numbers must use
					// the same year*100+month form to match.
					int rowPeriod = row.getInteger(yearIndex) * 100 + row.getInteger(monthIndex);
					if (rowPeriod == periodNumber) {
						periodRows.add(row);
					} else if (rowPeriod < periodNumber && rowPeriod >= lastPeriod) {
						if (rowPeriod > lastPeriod) {
							lastRows.clear();
							lastPeriod = rowPeriod;
						}
						lastRows.add(row);
					}
				}
				if (!periodRows.isEmpty()) {
					for (RowX row : periodRows) {
						collector.collect(copyRow(row, periodNumber, false));
					}
				} else {
					for (RowX row : lastRows) {
						collector.collect(copyRow(row, periodNumber, true));
					}
				}
			}
		}
	}

	/**
	 * 复制行并设为指定期间；carryOver为真时期初取期末，收入、发出置0
	 */
	private RowX copyRow(RowX row, int periodNumber, boolean carryOver) {
		// Arrays.copyOf pads with nulls or truncates to the meta's field count, so the copy always
		// matches the result meta.
		RowX newRow = new RowX(Arrays.copyOf(row.values(), rowMeta.getFieldCount()));
		newRow.set(rowMeta.getFieldIndex("year"), periodNumber / 100);
		newRow.set(rowMeta.getFieldIndex("month"), periodNumber % 100);
		int periodnumberIndex = rowMeta.getFieldIndex("periodnumber", false);
		if (periodnumberIndex >= 0) {
			newRow.set(periodnumberIndex, periodNumber);
		}
		// Example: a source row with begin 10, in 5, out 3 and end 12 becomes begin 12, in 0, out
		// 0 and end 12 in the target period.
		if (carryOver) {
			setValue(newRow, "periodbeginqty", row, "periodendqty");
			setValue(newRow, "periodbeginamount", row, "periodendamount");
			for (String field : new String[]{"periodinqty", "periodinamount", "periodoutqty", "periodoutamount"}) {
				int index = rowMeta.getFieldIndex(field, false);
				if (index >= 0) {
					newRow.set(index, BigDecimal.ZERO);
				}
			}
		}
		return newRow;
	}

	private void setValue(RowX newRow, String field, RowX srcRow, String srcField) {
		// A negative index is treated as a missing column, and the target value is left as copied.
		int index = rowMeta.getFieldIndex(field, false);
		int srcIndex = rowMeta.getFieldIndex(srcField, false);
		if (index >= 0 && srcIndex >= 0) {
			newRow.set(index, srcRow.get(srcIndex));
		}
	}
}
