/*
 * Reduces a group by emitting each detail row unchanged while keeping it in a list, then appending
 * the inherited total rows from collectSumRows.
 */
package kd.fi.cal.report.newreport.stockagelrpt.function;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportBplatParam;

/**
 * 明细与合计行：每个成本账簿、核算组织、币别输出全部明细行，再输出与仅显示合计行时相同的合计行。
 */
public class AddSumUnClassGroupFieldReduceGroupFunc extends AddSumClassGroupFieldReduceGroupFunc {

	private static final long serialVersionUID = 1L;

	public AddSumUnClassGroupFieldReduceGroupFunc(RowMeta rowMeta, StockAgeReportBplatParam reportParam, String sumLabel) {
		super(rowMeta, reportParam, sumLabel);
	}

	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		List<RowX> rows = new ArrayList<>(16);
		Iterator<RowX> it = iterable.iterator();
		while (it.hasNext()) {
			RowX row = it.next();
			rows.add(row);
			// All detail rows are emitted before the totals, so in each group the totals follow
			// the rows they sum.
			collector.collect(row);
		}
		collectSumRows(rows, collector);
	}
}
