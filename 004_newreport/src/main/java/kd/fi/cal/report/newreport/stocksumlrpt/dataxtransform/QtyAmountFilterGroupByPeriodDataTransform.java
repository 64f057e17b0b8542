/*
 * Applies the same display conditions as the DataSetX filter transform, but on a DataSet and with
 * the PeriodCostsubelement reducers: no in/out movement, end quantity, end amount and all-zero.
 * With detail shown, rows are grouped by the shown key columns minus the four cost element and
 * subelement columns, and each active condition is a groupBy/reduceGroup stage. Without detail,
 * each condition is a row filter. Stages run in sequence, so a row must pass every active
 * condition.
 */
package kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform;

import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.util.StringUtils;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.StockGatherSumReportParam;
import kd.fi.cal.report.newreport.stocksumlrpt.function.PeriodCostsubelementAllZeroReFunction;
import kd.fi.cal.report.newreport.stocksumlrpt.function.PeriodCostsubelementAmountReFunction;
import kd.fi.cal.report.newreport.stocksumlrpt.function.PeriodCostsubelementNoInOutReFunction;
import kd.fi.cal.report.newreport.stocksumlrpt.function.PeriodCostsubelementQtyReFunction;
import kd.fi.cal.report.newreport.stocksumlrpt.function.PeriodCostsubelementReduceFunction;

public class QtyAmountFilterGroupByPeriodDataTransform implements IDataTransform {

	private StockGatherSumReportParam reportParam;
	
	private ReportDataCtx ctx;

	public QtyAmountFilterGroupByPeriodDataTransform(StockGatherSumReportParam reportParam, ReportDataCtx ctx) {
		this.reportParam = reportParam;
		this.ctx = ctx;
	}

	@Override
	public DataSet doTransform(DataSet srcData) {
		// resultData starts as the input and is replaced by each active stage. When no condition
		// is active, srcData is returned unchanged.
		DataSet resultData = srcData;
		String qtyShowCondition = reportParam.getQtyShowCondition();
		String amountShowCondition = reportParam.getAmountShowCondition();
		boolean showAllZero = reportParam.isShowAllZero();
		boolean showdetail = reportParam.isShowdetail();
		boolean costsubelementHasTotal = reportParam.isCostsubelementHasTotal();
		boolean noShowZeroInOut = reportParam.isNoShowZeroInOut();
		if (showdetail) {
			StringBuilder groupSbStr = new StringBuilder();
			Set<String> showKeyCols = ctx.getShowKeyCols();
			// Cost element columns are kept out of the group key so that a line's element rows are
			// judged as one group. Example: shown keys {material, costsubelementnum} give
			// "material,", trimmed below to "material". If every key is excluded, the empty
			// builder makes substring(0, -1) throw.
			for (String showKey : showKeyCols) {
				if (!"costelement".equals(showKey) && !"costelementnum".equals(showKey) && !"costsubelement".equals(showKey)
						&& !"costsubelementnum".equals(showKey)) {
					groupSbStr.append(showKey);
					groupSbStr.append(",");
				}
			}
			String groupStr = groupSbStr.substring(0, groupSbStr.length() - 1);
			// 不存在合计行时的处理
			if (!costsubelementHasTotal) {
				// Runs before the filter stages so that, when there are no subelement total rows,
				// the later reducers see this reducer's output. Each stage reads the row meta of
				// resultData as it stands at that stage.
				resultData = resultData.groupBy(groupStr.split(",")).reduceGroup(new PeriodCostsubelementReduceFunction(resultData.getRowMeta()));
			}
			// 进出都无的过滤
			if (noShowZeroInOut) {
				resultData = resultData.groupBy(groupStr.split(",")).reduceGroup(new PeriodCostsubelementNoInOutReFunction(resultData.getRowMeta()));
			}
			// 数量金额过滤
			if (StringUtils.isNotEmpty(qtyShowCondition)) {
				resultData = resultData.groupBy(groupStr.split(",")).reduceGroup(new PeriodCostsubelementQtyReFunction(resultData.getRowMeta(), qtyShowCondition));
			}
			if (StringUtils.isNotEmpty(amountShowCondition)) {
				resultData = resultData.groupBy(groupStr.split(",")).reduceGroup(new PeriodCostsubelementAmountReFunction(resultData.getRowMeta(), amountShowCondition));
			}
			// 全为0时过滤
			if (!showAllZero) {
				resultData = resultData.groupBy(groupStr.split(",")).reduceGroup(new PeriodCostsubelementAllZeroReFunction(resultData.getRowMeta()));
			}
		} else {
			// 仅显示发生额不为0
			if (noShowZeroInOut) {
				// Keeps a row when any in/out quantity or amount is non-zero. For example,
				// periodinamount 4 with all other movements 0 passes.
				resultData = resultData.filter("periodinqty <> 0 or periodinamount <> 0 or periodoutqty <> 0 or periodoutamount <> 0");
			}
			// 只显示期末数量不为0，为0，大于0，小于0
			if (StringUtils.isNotEmpty(qtyShowCondition)) {
				// A value other than A to D applies no quantity filter. The amount condition
				// follows the same rule.
				if ("A".equals(qtyShowCondition)) {
					// 期末数量等于0
					resultData = resultData.filter("periodendqty = 0");
				} else if ("B".equals(qtyShowCondition)) {
					// 期末数量不等于0
					resultData = resultData.filter("periodendqty <> 0");
				} else if ("C".equals(qtyShowCondition)) {
					// 期末数量大于0
					resultData = resultData.filter("periodendqty > 0");
				} else if ("D".equals(qtyShowCondition)) {
					// 期末数量小于0
					resultData = resultData.filter("periodendqty < 0");
				}
			}
			// 只显示期末金额为0/不为0/大于0/小于0
			if (StringUtils.isNotEmpty(amountShowCondition)) {
				if ("A".equals(amountShowCondition)) {
					// 期末金额等于0
					resultData = resultData.filter("periodendamount = 0");
				} else if ("B".equals(amountShowCondition)) {
					// 期末金额不等于0
					resultData = resultData.filter("periodendamount <> 0");
				} else if ("C".equals(amountShowCondition)) {
					// 期末金额大于0
					resultData = resultData.filter("periodendamount > 0");
				} else if ("D".equals(amountShowCondition)) {
					// 期末金额小于0
					resultData = resultData.filter("periodendamount < 0");
				}
			}
			// 上期末、发生额、本期末全为0的不显示
			if (!showAllZero) {
				// Filters combine as AND. With amount condition B, a row with periodendamount 0 is
				// dropped first even if its periodbeginqty is non-zero.
				resultData = resultData.filter("periodbeginqty <> 0 or periodbeginamount <> 0 or periodinqty <> 0 or periodinamount <> 0 or periodoutqty <> 0 or periodoutamount <> 0 "
						+ " or periodendqty <> 0 or periodendamount <> 0");
			}
		}
		return resultData;
	}

}
