/*
 * Reduces balance rows per calorg, costaccount and material with
 * ChangeBalDataDataGroupReduceFunction over the given period numbers. Only when detail is shown
 * and cost subelements carry total rows does it regroup the result by the report's key columns
 * through ChangeCostelementGroupReduceFunction. It never applies the quantity and amount merge
 * used by ChangeBalDataDataXTransform.
 */
package kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform;

import java.util.List;
import java.util.Set;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.util.ReportUtil;
import kd.fi.cal.report.newreport.stocksumlrpt.function.ChangeBalDataDataGroupReduceFunction;
import kd.fi.cal.report.newreport.stocksumlrpt.function.ChangeCostelementGroupReduceFunction;

public class ChangeBalanceDataDataXTransform implements IDataXTransform {

	private List<Integer> periodNumberList;
	
	private ReportDataCtx ctx;
	
	private boolean showdetail;
	
	private boolean costsubelementHasTotal;
 
	/**
	 * Parameter order differs from ChangeBalDataDataXTransform, which takes the period list second
	 * and showdetail third.
	 */
	public ChangeBalanceDataDataXTransform(ReportDataCtx ctx,boolean showdetail,List<Integer> periodNumberList,boolean costsubelementHasTotal) {
		this.periodNumberList = periodNumberList;
		this.ctx = ctx;
		this.showdetail = showdetail;
		this.costsubelementHasTotal = costsubelementHasTotal;
	}


	@Override
	public DataSetX doTransform(DataSetX srcData) {
		srcData =  srcData.groupBy(new String[]{"calorg","costaccount","material"})
		.reduceGroup(new ChangeBalDataDataGroupReduceFunction(srcData.getRowMeta(),periodNumberList));
		if(showdetail && costsubelementHasTotal) {
			 String groupSelect = null;
			 // Key columns are the "A" calType big-table columns plus the shown key columns,
			 // joined by commas. The last comma is cut below. An empty set leaves an empty
			 // builder, on which substring(0, -1) throws.
			 Set<String> allKeyCols = ReportUtil.filterBigtableCols(ctx.getReportConf(),colConf -> "A".equals(((BigTableColConf)colConf).getCalType()));
			 StringBuilder builderUnDetail = new StringBuilder();
			 if (allKeyCols != null && allKeyCols.size() > 0) {
			 	allKeyCols.addAll(ctx.getShowKeyCols());
				 for (String keyCol : allKeyCols) {
					 builderUnDetail.append(keyCol);
					 builderUnDetail.append(",");
				 }
			 }
			 groupSelect = builderUnDetail.substring(0,builderUnDetail.length() - 1);
			 // getRowMeta reads the already-reduced dataset, so the reducer sees the first
			 // reduction's columns.
			 srcData  = srcData.groupBy((groupSelect.split(","))).reduceGroup(new ChangeCostelementGroupReduceFunction(srcData.getRowMeta()));
		}
		return srcData;
	}

}
