package kd.fi.cal.report.newreport.stockagelrpt.function;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportBplatParam;

/**
 * Maps standard cost difference bill rows into the shared stock age layout as the union variant
 * does, but marks them with unionflag 0.
 */
public class CostCostdiffBillFieldUnUnionMapFunction extends CostCostdiffBillFieldUnionMapFunction {

	private static final long serialVersionUID = 1L;

	public CostCostdiffBillFieldUnUnionMapFunction(RowMeta rowMeta, StockAgeReportBplatParam reportParam) {
		super(rowMeta, reportParam);
	}

	@Override
	public RowX map(RowX rowX) {
		RowX row = super.map(rowX);
		// 合并标识 0 ：标准成本调整单
		row.set(getResultRowMeta().getFieldIndex("unionflag"), 0);
		return row;
	}
}
