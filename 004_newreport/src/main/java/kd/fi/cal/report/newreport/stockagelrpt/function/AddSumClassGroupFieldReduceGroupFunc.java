/*
 * Group reducer for the stock age total rows. reduce gathers one group into a list and hands it to
 * collectSumRows, which the subclass reuses after passing the detail rows through. sumRow builds a
 * fresh row in the input layout: it copies the key columns from the group's first row, sums the
 * non-price decimal columns, and sets the label, line type and order mark.
 */
package kd.fi.cal.report.newreport.stockagelrpt.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportBplatParam;

/**
 * 仅显示合计行：每个成本账簿、核算组织、币别只输出合计行，按物料分类合计时先输出各物料分组的合计行。
 * 合计行的数量、金额（名称不含price的小数列）为组内各行之和，物料编码为合计文字，
 * linetype为"1"，orderinex分组合计为"1"、总合计为"2"（明细行为"0"）。
 */
public class AddSumClassGroupFieldReduceGroupFunc extends GroupReduceFunction {

	private static final long serialVersionUID = 1L;

	private RowMeta rowMeta;
	private boolean materialClassSum;
	private String sumLabel;

	public AddSumClassGroupFieldReduceGroupFunc(RowMeta rowMeta, StockAgeReportBplatParam reportParam, String sumLabel) {
		this.rowMeta = rowMeta;
		this.materialClassSum = reportParam.isMaterialClassSum();
		this.sumLabel = sumLabel;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}

	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		// The rows are gathered into a list because collectSumRows walks them once per class and
		// once more for the grand total.
		List<RowX> rows = new ArrayList<>(16);
		Iterator<RowX> it = iterable.iterator();
		while (it.hasNext()) {
			rows.add(it.next());
		}
		collectSumRows(rows, collector);
	}

	/**
	 * 输出分组合计行（按物料分类合计时）和总合计行
	 */
	protected void collectSumRows(List<RowX> rows, Collector collector) {
		// An empty group emits nothing, since sumRow reads the first row.
		if (rows.isEmpty()) {
			return;
		}
		if (materialClassSum) {
			int materialgroupIndex = rowMeta.getFieldIndex("materialgroup");
			Map<Object, List<RowX>> groupRows = new LinkedHashMap<>(16);
			for (RowX row : rows) {
				// Rows are bucketed by material group value in first-seen order, so class totals
				// come out in the order the groups first appear; a null group value is a key like
				// any other.
				groupRows.computeIfAbsent(row.get(materialgroupIndex), k -> new ArrayList<>(16)).add(row);
			}
			for (Map.Entry<Object, List<RowX>> entry : groupRows.entrySet()) {
				RowX classSumRow = sumRow(entry.getValue(), "1");
				// sumRow leaves materialgroup unset, so the class key is written back here.
				classSumRow.set(materialgroupIndex, entry.getKey());
				collector.collect(classSumRow);
			}
		}
		// The grand total always follows the class totals and sums every row of the group.
		collector.collect(sumRow(rows, "2"));
	}

	private RowX sumRow(List<RowX> rows, String orderinex) {
		RowX firstRow = rows.get(0);
		RowX sumRowX = new RowX(rowMeta.getFieldCount());
		// Key columns missing from the layout are skipped; every other column that is not summed
		// stays unset.
		for (String keyField : new String[]{"costaccount", "calorg", "currency", "amtprecision"}) {
			int index = rowMeta.getFieldIndex(keyField, false);
			if (index >= 0) {
				sumRowX.set(index, firstRow.get(index));
			}
		}
		for (int index = 0; index < rowMeta.getFieldCount(); index++) {
			// Example: two rows with baseqty 3 and null and amount 10 and 5 give baseqty 3 and
			// amount 15; decimal columns whose name contains "price" stay unset.
			if (!DataType.BigDecimalType.equals(rowMeta.getDataType(index)) || rowMeta.getField(index).getName().contains("price")) {
				continue;
			}
			BigDecimal total = BigDecimal.ZERO;
			for (RowX row : rows) {
				BigDecimal value = row.getBigDecimal(index);
				if (value != null) {
					total = total.add(value);
				}
			}
			sumRowX.set(index, total);
		}
		// The materialnumber, linetype and orderinex columns must exist in the layout; the label
		// passed in goes into materialnumber.
		sumRowX.set(rowMeta.getFieldIndex("materialnumber"), sumLabel);
		sumRowX.set(rowMeta.getFieldIndex("linetype"), "1");
		sumRowX.set(rowMeta.getFieldIndex("orderinex"), orderinex);
		return sumRowX;
	}
}
