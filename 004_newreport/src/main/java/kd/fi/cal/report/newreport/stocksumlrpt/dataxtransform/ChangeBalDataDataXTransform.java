/*
 * Reduces balance rows per calorg, costaccount and material with
 * ChangeBalDataDataGroupReduceFunction over the given period numbers, then may regroup the result
 * by the report's key columns. Without detail, rows in a key group are merged by a rule chosen
 * from a database parameter. With detail and subelement total rows, each key group goes through
 * ChangeCostelementGroupReduceFunction. With detail and no total rows, the first reduction is
 * returned as is.
 */
package kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform;

import java.util.List;
import java.util.Set;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.util.ReportUtil;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.report.newreport.stocksumlrpt.function.ChangeBalDataDataGroupReduceFunction;
import kd.fi.cal.report.newreport.stocksumlrpt.function.ChangeCostelementGroupReduceFunction;

public class ChangeBalDataDataXTransform implements IDataXTransform {

	private ReportDataCtx ctx;
	
	private List<Integer> periodNumberList;

	private boolean showdetail;

	private boolean costsubelementHasTotal;
	
	public ChangeBalDataDataXTransform(ReportDataCtx ctx,List<Integer> periodNumberList, boolean showdetail, boolean costsubelementHasTotal) {
		this.ctx = ctx;
		this.periodNumberList = periodNumberList;
		this.showdetail = showdetail;
		this.costsubelementHasTotal = costsubelementHasTotal;
	}

	@Override
	public DataSetX doTransform(DataSetX srcData) {
		// The row meta passed here is read before srcData is reassigned, so the reducer gets the
		// input's columns.
		srcData = srcData.groupBy(new String[] { "calorg", "costaccount", "material" }).reduceGroup(
				new ChangeBalDataDataGroupReduceFunction(srcData.getRowMeta(),periodNumberList));
		String groupSelect = null;
		// Key columns are the big-table columns whose calType is "A", plus the shown key columns,
		// which are added only when at least one "A" column exists. Example: {material,
		// costaccount} builds "material,costaccount,", and the substring below cuts the last
		// comma. An empty builder makes substring(0, -1) throw, so at least one key column is
		// required.
		Set<String> allKeyCols = ReportUtil.filterBigtableCols(ctx.getReportConf(),colConf -> "A".equals(((BigTableColConf)colConf).getCalType()));
		StringBuilder builderUnDetail = new StringBuilder();
		if (allKeyCols != null && allKeyCols.size() > 0) {
			allKeyCols.addAll(ctx.getShowKeyCols());
			for (String keyCol : allKeyCols) {
				builderUnDetail.append(keyCol);
				builderUnDetail.append(",");
			}
		}
		groupSelect = builderUnDetail.substring(0, builderUnDetail.length() - 1);
		if (!showdetail) {
			//余额数据压缩时数量金额相加，否则数量取最大值、金额相加
			boolean balCompress = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_BAL_DATA_COMPRESSION);
			if (balCompress) {
				// Example for one key group of two rows with quantity 10 and 10 and amount 5 and
				// 7: this branch gives quantity 20 and amount 12, and the max branch below gives
				// quantity 10 and amount 12.
				srcData = srcData.groupBy((groupSelect.split(",")))
						.sum("periodbeginqty").sum("periodbeginamount")
						.sum("periodinqty").sum("periodinamount")
						.sum("periodoutqty").sum("periodoutamount")
						.sum("periodendqty").sum("periodendamount");
			} else {
				srcData = srcData.groupBy((groupSelect.split(","))).
						max("periodbeginqty").sum("periodbeginamount").
						max("periodinqty").sum("periodinamount").
						max("periodoutqty").sum("periodoutamount").
						max("periodendqty").sum("periodendamount");
			}
		} else if (costsubelementHasTotal) {
			// srcData already holds the first reduction here, so this reducer gets the columns
			// that ChangeBalDataDataGroupReduceFunction produced.
			srcData = srcData.groupBy((groupSelect.split(","))).reduceGroup(
					new ChangeCostelementGroupReduceFunction(srcData.getRowMeta()));
		}
		return srcData;
	}

}
