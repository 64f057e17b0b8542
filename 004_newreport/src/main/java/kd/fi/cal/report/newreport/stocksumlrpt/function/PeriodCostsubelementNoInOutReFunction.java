package kd.fi.cal.report.newreport.stocksumlrpt.function;

import kd.bos.algo.RowMeta;

/**
 * 展示期间无收发的汇总数据 时，期间收发 全为0的行（按期间汇总）
 * The whole group is dropped when its in and out quantity and amount totals are all zero.
 */
public class PeriodCostsubelementNoInOutReFunction extends PeriodCostsubelementAllZeroReFunction {

	private static final long serialVersionUID = 1L;

	public PeriodCostsubelementNoInOutReFunction(RowMeta rowMeta) {
		super(rowMeta, new String[]{"periodinqty", "periodinamount", "periodoutqty", "periodoutamount"});
	}

}
