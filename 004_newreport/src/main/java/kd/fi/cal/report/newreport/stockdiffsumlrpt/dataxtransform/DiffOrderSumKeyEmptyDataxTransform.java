/*
 * Drops rows whose beginning, in and out standard and difference amounts are all zero. The
 * remaining rows are then sorted by the column list that StockDiffBplatReportUtil gives for an
 * empty sum key.
 */
package kd.fi.cal.report.newreport.stockdiffsumlrpt.dataxtransform;

import kd.bos.algo.DataSet;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.fi.cal.report.newreport.stockdiffsumlrpt.StockDiffBplatReportUtil;
import kd.fi.cal.report.newreport.stockdiffsumlrpt.StockDiffGatherSumReportParam;

public class DiffOrderSumKeyEmptyDataxTransform implements IDataTransform {
	
	private StockDiffGatherSumReportParam reportParam;
	private ReportDataCtx ctx;
	
	public DiffOrderSumKeyEmptyDataxTransform(StockDiffGatherSumReportParam reportParam,ReportDataCtx ctx){
		this.ctx = ctx;
		this.reportParam = reportParam;
	}

	@Override
	public DataSet doTransform(DataSet srcData) {
		//过滤掉标准金额和差异金额全为0的行
		String filterExpr = "periodbeginstandardamount <>0 or periodbegindifferamount <> 0 or periodinstandardamount <> 0 "+
							 "or periodindifferamount <> 0 or periodoutstandardamount <> 0 or periodoutdifferamount <> 0";
		
		// Only beginning, in and out amounts are tested; ending amounts and all quantities are not
		// examined.
		srcData = srcData.filter(filterExpr);
		
		String[] sortCols = StockDiffBplatReportUtil.getEmptySumKeyOrders(reportParam,ctx).split(",");
		srcData = srcData.orderBy(sortCols);
		return srcData;
	}

}
