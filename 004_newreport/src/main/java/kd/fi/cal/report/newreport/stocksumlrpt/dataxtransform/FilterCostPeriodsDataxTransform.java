/*
 * Groups rows by costaccount and hands each group to FilterCostPeriodsReduceFunction along with
 * the report parameters. Cost-period filtering is therefore decided per cost account, not per
 * single row.
 */
package kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.StockGatherSumReportParam;
import kd.fi.cal.report.newreport.stocksumlrpt.function.FilterCostPeriodsReduceFunction;

/**
 * 按成本账户分组过滤成本期间
 */
public class FilterCostPeriodsDataxTransform implements IDataXTransform {

	private StockGatherSumReportParam reportParam;

	public FilterCostPeriodsDataxTransform(StockGatherSumReportParam reportParam, ReportDataCtx ctx) {
		this.reportParam = reportParam;
		
	}

	@Override
	public DataSetX doTransform(DataSetX srcData) {
		// The row meta is taken from the input before srcData is reassigned.
		srcData = srcData.groupBy(new String[]{"costaccount"})
				.reduceGroup(new FilterCostPeriodsReduceFunction(srcData.getRowMeta(),reportParam));
		return srcData;
	}

}
