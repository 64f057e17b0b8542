/*
 * Applies its parent's mapping to rows of the older balance table and differs only in writing
 * cal_balance as each row's datatype.
 */
package kd.fi.cal.report.newreport.stockagelrpt.function;

import kd.bos.algo.RowMeta;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportBplatParam;

/**
 * 结存期末：旧余额表（cal_balance）的期末数据，转换与新余额表相同
 */
public class CalBalancePerPeriodEndMapFunction extends CalBalPerPeriodEndMapFunction {

	private static final long serialVersionUID = 1L;

	public CalBalancePerPeriodEndMapFunction(RowMeta rowMeta, StockAgeReportBplatParam reportParam) {
		super(rowMeta, reportParam, "cal_balance");
	}
}
