/*
 * Sets each row's multifactoryaccount column to 1 or 0. The value comes from a map of cost account
 * id to multi-factory flag, loaded once in the constructor for the report parameter's cost
 * accounts. The row layout does not change.
 */
package kd.fi.cal.report.newreport.stockagelrpt.function;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportBplatParam;

/**
 * 多工厂核算标识：成本账簿的核算政策为多工厂核算时为1，否则为0
 */
public class SetMulFactoryFlagMapFunction extends MapFunction {

	private static final long serialVersionUID = 1L;

	private RowMeta rowMeta;
	private Map<Long, Boolean> multifactoryMap;

	public SetMulFactoryFlagMapFunction(RowMeta rowMeta, StockAgeReportBplatParam reportParam) {
		this.rowMeta = rowMeta;
		// 构造时查出所选成本账簿是否多工厂核算，函数随作业分发，不逐行查询
		this.multifactoryMap = new HashMap<>(ParamsHelper.getIsMultifactoryByCostAccount(reportParam.getCostaccountIdSet()));
	}

	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}

	@Override
	public RowX map(RowX rowX) {
		Long costaccountId = rowX.getLong(rowMeta.getFieldIndex("costaccount"));
		int multifactoryaccountIndex = rowMeta.getFieldIndex("multifactoryaccount");
		// A null cost account, an account missing from the map, or a false or null flag all give
		// 0.
		rowX.set(multifactoryaccountIndex, Boolean.TRUE.equals(multifactoryMap.get(costaccountId)) ? 1 : 0);
		return rowX;
	}
}
