/*
 * Applies the report's display conditions: no in/out movement, end quantity, end amount and
 * all-zero. With detail shown, rows are grouped by the shown key columns minus the four cost
 * element and subelement columns, so each group holds all element rows of one line. Each active
 * condition then runs as its own groupBy/reduceGroup stage with a ShowCostsubelement reducer.
 * Without detail, each condition is a plain row filter. Stages run one after another, so a row
 * must pass every active condition.
 */
package kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform;

import java.util.Set;

import kd.bos.algox.DataSetX;
import kd.bos.util.StringUtils;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.StockGatherSumReportParam;
import kd.fi.cal.report.newreport.stocksumlrpt.function.ShowCostsubelementAllZeroReFunction;
import kd.fi.cal.report.newreport.stocksumlrpt.function.ShowCostsubelementAmountReFunction;
import kd.fi.cal.report.newreport.stocksumlrpt.function.ShowCostsubelementNoInOutReFunction;
import kd.fi.cal.report.newreport.stocksumlrpt.function.ShowCostsubelementQtyReFunction;
import kd.fi.cal.report.newreport.stocksumlrpt.function.ShowCostsubelementReduceFunction;

public class QtyAmountFilterDataxTransform implements IDataXTransform {

	private StockGatherSumReportParam reportParam;
	
	private ReportDataCtx ctx;

	public QtyAmountFilterDataxTransform(StockGatherSumReportParam reportParam, ReportDataCtx ctx) {
		this.reportParam = reportParam;
		this.ctx = ctx;
	}

	@Override
	public DataSetX doTransform(DataSetX srcData) {
		// All conditions are read from reportParam on each call. An empty quantity or amount
		// condition string applies no filter for that measure.
		boolean noShowZeroInOut = reportParam.isNoShowZeroInOut();
		String qtyShowCondition = reportParam.getQtyShowCondition();
		String amountShowCondition = reportParam.getAmountShowCondition();
		boolean showAllZero = reportParam.isShowAllZero();
		boolean showdetail = reportParam.isShowdetail();
		boolean costsubelementHasTotal = reportParam.isCostsubelementHasTotal();
		if (showdetail) {
			StringBuilder groupSbStr = new StringBuilder();
			Set<String> showKeyCols = ctx.getShowKeyCols();
			// Cost element columns stay out of the group key so that all element rows of one line
			// are judged together. Example: shown keys {material, costelement, costsubelement}
			// give "material,", and the trailing comma is cut below. If no column remains,
			// substring(0, -1) throws.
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
				// Runs first so the later stages work on this reducer's output when there are no
				// subelement total rows. Each stage passes the row meta of the dataset it is
				// applied to.
				srcData = srcData.groupBy(groupStr.split(",")).reduceGroup(new ShowCostsubelementReduceFunction(srcData.getRowMeta()));
			}
			// 进出都无的过滤
			if (noShowZeroInOut) {
				srcData = srcData.groupBy(groupStr.split(",")).reduceGroup(new ShowCostsubelementNoInOutReFunction(srcData.getRowMeta()));
			}
			// 数量金额过滤
			if (StringUtils.isNotEmpty(qtyShowCondition)) {
				srcData = srcData.groupBy(groupStr.split(",")).reduceGroup(new ShowCostsubelementQtyReFunction(srcData.getRowMeta(), qtyShowCondition));
			}
			if (StringUtils.isNotEmpty(amountShowCondition)) {
				srcData = srcData.groupBy(groupStr.split(",")).reduceGroup(new ShowCostsubelementAmountReFunction(srcData.getRowMeta(), amountShowCondition));
			}
			// 全为0时过滤
			if (!showAllZero) {
				srcData = srcData.groupBy(groupStr.split(",")).reduceGroup(new ShowCostsubelementAllZeroReFunction(srcData.getRowMeta()));
			}
		} else {
			// 仅显示发生额不为0
			if (noShowZeroInOut) {
				// A row stays if any in/out quantity or amount is non-zero. For example,
				// periodinqty 0, periodinamount 0 and periodoutqty 3 passes.
				srcData = srcData.filter("periodinqty <> 0 or periodinamount <> 0 or periodoutqty <> 0 or periodoutamount <> 0");
			}
			// 只显示期末数量不为0，为0，大于0，小于0
			if (StringUtils.isNotEmpty(qtyShowCondition)) {
				// A condition value other than A to D applies no quantity filter. The amount
				// condition below follows the same rule.
				if ("A".equals(qtyShowCondition)) {
					// 期末数量等于0
					srcData = srcData.filter("periodendqty = 0");
				} else if ("B".equals(qtyShowCondition)) {
					// 期末数量不等于0
					srcData = srcData.filter("periodendqty <> 0");
				} else if ("C".equals(qtyShowCondition)) {
					// 期末数量大于0
					srcData = srcData.filter("periodendqty > 0");
				} else if ("D".equals(qtyShowCondition)) {
					// 期末数量小于0
					srcData = srcData.filter("periodendqty < 0");
				}
			}
			// 只显示期末金额为0/不为0/大于0/小于0
			if (StringUtils.isNotEmpty(amountShowCondition)) {
				if ("A".equals(amountShowCondition)) {
					// 期末金额等于0
					srcData = srcData.filter("periodendamount = 0");
				} else if ("B".equals(amountShowCondition)) {
					// 期末金额不等于0
					srcData = srcData.filter("periodendamount <> 0");
				} else if ("C".equals(amountShowCondition)) {
					// 期末金额大于0
					srcData = srcData.filter("periodendamount > 0");
				} else if ("D".equals(amountShowCondition)) {
					// 期末金额小于0
					srcData = srcData.filter("periodendamount < 0");
				}
			}
			// 上期末、发生额、本期末全为0的不显示
			if (!showAllZero) {
				// Filters combine as AND. With noShowZeroInOut and quantity condition C, a row
				// with periodoutqty 3 and periodendqty 5 stays, while one with periodendqty -2 is
				// dropped before this point.
				srcData = srcData.filter("periodbeginqty <> 0 or periodbeginamount <> 0 or periodinqty <> 0 or periodinamount <> 0 or periodoutqty <> 0 or periodoutamount <> 0 "
						+ " or periodendqty <> 0 or periodendamount <> 0");
			}
		}
		return srcData;
	}

}
