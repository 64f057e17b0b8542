/*
 * Reduces each group of material cost rows to a single row, the one with the latest effect date.
 * The output layout is the RowMeta given to the constructor, unchanged.
 */
package kd.fi.cal.report.newreport.stockagelrpt.function;

import java.util.Date;
import java.util.Iterator;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

/**
 * 物料成本信息：同一库存组织、物料、成本类型、keycol有多条时，取生效日期最大的那条
 */
public class CostInfoGroupReduceFunction extends GroupReduceFunction {

	private static final long serialVersionUID = 1L;

	private RowMeta rowMeta;

	public CostInfoGroupReduceFunction(RowMeta rowMeta) {
		this.rowMeta = rowMeta;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}

	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		int effectdateIndex = rowMeta.getFieldIndex("effectdate");
		RowX latestRow = null;
		Date latestDate = null;
		Iterator<RowX> it = iterable.iterator();
		// Only a strictly later date replaces the kept row, so equal dates keep the earlier row.
		// For rows dated null, A and B, with B later, the result is B.
		while (it.hasNext()) {
			RowX row = it.next();
			Date effectdate = (Date) row.get(effectdateIndex);
			// A row without effect date is taken only when no dated row is found.
			if (latestRow == null || (effectdate != null && (latestDate == null || effectdate.after(latestDate)))) {
				latestRow = row;
				latestDate = effectdate;
			}
		}
		if (latestRow != null) {
			collector.collect(latestRow);
		}
	}
}
