/*
 * Prepares inbound rows. When detail is shown and cost subelements carry total rows, the rows are
 * first grouped by the report key columns plus entryid and passed through
 * ChangeCostelementGroupReduceFunction. Every row then goes through InConDataMapFuction, whatever
 * the flags are.
 */
package kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform;

import java.util.Set;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.util.ReportUtil;
import kd.fi.cal.report.newreport.stocksumlrpt.function.ChangeCostelementGroupReduceFunction;
import kd.fi.cal.report.newreport.stocksumlrpt.function.InConDataMapFuction;

public class InConNoinDataxTransform implements IDataXTransform {

	private ReportDataCtx ctx;
	
	private boolean showdetail;
	
	private boolean costsubelementHasTotal;
	
	public InConNoinDataxTransform(ReportDataCtx ctx, boolean showdetail,
			boolean costsubelementHasTotal) {
		this.ctx = ctx;
		this.showdetail = showdetail;
		this.costsubelementHasTotal = costsubelementHasTotal;
	}

	@Override
	public DataSetX doTransform(DataSetX srcData) {
		if (showdetail && costsubelementHasTotal) {
			String groupSelect = null;
			Set<String> allKeyCols = ReportUtil.filterBigtableCols(ctx.getReportConf(),colConf -> "A".equals(((BigTableColConf)colConf).getCalType()));
			StringBuilder builderUnDetail = new StringBuilder();
			if (allKeyCols != null && allKeyCols.size() > 0) {
				allKeyCols.addAll(ctx.getShowKeyCols());
				// entryid joins the group key, so rows from different entries stay in separate
				// groups even when all other key columns match. It is added only when at least one
				// "A" column exists. An empty key set makes the substring below throw.
				allKeyCols.add("entryid");
				for (String keyCol : allKeyCols) {
					builderUnDetail.append(keyCol);
					builderUnDetail.append(",");
				}
			}
			groupSelect = builderUnDetail.substring(0, builderUnDetail.length() - 1);
			srcData = srcData.groupBy((groupSelect.split(",")))
					.reduceGroup(new ChangeCostelementGroupReduceFunction(srcData.getRowMeta()));
		}
		
		// Runs on the regrouped data when the branch above ran, and on the input otherwise, with
		// that dataset's row meta.
		srcData = srcData.map(new InConDataMapFuction(srcData.getRowMeta()));
		return srcData;
	}

}
