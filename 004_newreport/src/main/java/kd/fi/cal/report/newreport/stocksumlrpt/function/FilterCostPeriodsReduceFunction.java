/*
 * Drops the rows of a group whose year*100+month falls before the start period of the group's cost
 * account, and passes the rest through one by one without buffering. The start period number is
 * worked out once, from the cost account id in the first row, and used for the whole group.
 */
package kd.fi.cal.report.newreport.stocksumlrpt.function;

import java.util.Iterator;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cal.report.newreport.stocksumlrpt.StockGatherSumReportParam;

/**
 * 按成本账户分组过滤成本期间：只保留期间（年*100+月）不早于成本账簿启用期间的行；
 * 没有启用期间的成本账簿不过滤。
 */
public class FilterCostPeriodsReduceFunction extends GroupReduceFunction {

	private static final long serialVersionUID = 1L;

	private RowMeta rowMeta;

	private StockGatherSumReportParam reportParam;

	public FilterCostPeriodsReduceFunction(RowMeta rowMeta, StockGatherSumReportParam reportParam) {
		this.rowMeta = rowMeta;
		this.reportParam = reportParam;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}

	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		int costaccountIndex = rowMeta.getFieldIndex("costaccount");
		int yearIndex = rowMeta.getFieldIndex("year");
		int monthIndex = rowMeta.getFieldIndex("month");
		Integer startPeriodNumber = null;
		boolean first = true;
		Iterator<RowX> it = iterable.iterator();
		while (it.hasNext()) {
			RowX row = it.next();
			if (first) {
				// 同组的成本账簿相同，取首行的
				first = false;
				DynamicObject startPeriod = reportParam.getCostAccountStartPeriodMap() == null ? null
						: reportParam.getCostAccountStartPeriodMap().get(row.getLong(costaccountIndex));
				if (startPeriod != null) {
					// Example: a start period of year 2024, number 3 gives 202403. A row of
					// 2024-02 (202402) is then dropped, and a row of 2024-03 is kept.
					startPeriodNumber = startPeriod.getInt("periodyear") * 100 + startPeriod.getInt("periodnumber");
				}
			}
			// A null number, from a missing map or a missing map entry, keeps every row.
			if (startPeriodNumber == null
					|| row.getInteger(yearIndex) * 100 + row.getInteger(monthIndex) >= startPeriodNumber) {
				collector.collect(row);
			}
		}
	}
}
