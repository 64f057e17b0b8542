package kd.fi.cal.report.newreport.stockagelrpt.function;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportBplatParam;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportUtil;

/**
 * Maps standard cost difference bill rows into the shared stock age layout, marking them with
 * unionflag 0 and datatype cal_stdcostdiffbill. Quantity and actual amount are always zeroed, so
 * these rows carry only a standard amount.
 */
public class CostCostdiffBillFieldUnUnionMapFunction extends MapFunction {

	private static final long serialVersionUID = 1L;

	// 输出字段
	private RowMeta rowMeta;
	private Map<Long, Boolean> containDiffermap;
	private Map<Long, Long> costAccountCurrencyMap;
	private StockAgeReportBplatParam reportParam;
	private Map<Long, Integer> currencyAmtprecisionMap;

	public CostCostdiffBillFieldUnUnionMapFunction(RowMeta rowMeta, StockAgeReportBplatParam reportParam) {
		this.rowMeta = rowMeta;
		this.containDiffermap = reportParam.getContainDiffermap();
		this.costAccountCurrencyMap = reportParam.getCostAccountCurrencyMap();
		this.reportParam = reportParam;
		this.currencyAmtprecisionMap = reportParam.getCurrencyAmtprecisionMap();
	}

	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}

	@Override
	public RowX map(RowX rowX) {
		StockAgeReportUtil.setNoUpdateCalFields(rowMeta, rowX);
		// 核算组织是否分摊差异
		int calorgIndex = rowMeta.getFieldIndex("calorg");
		Long calorgId = rowX.getLong(calorgIndex);
		boolean isContainDiffer = false;
		// An organization missing from the map is treated as not sharing differences, so its
		// standard amount becomes zero.
		if (containDiffermap.containsKey(calorgId)) {
			isContainDiffer = containDiffermap.get(calorgId);
		}

		// 业务类型
		int biztypeIndex = rowMeta.getFieldIndex("biztypestr");
		String biztype = rowX.getString(biztypeIndex);

		int accounttypeIndex = rowMeta.getFieldIndex("accounttype");
		String accounttype = rowX.getString(accounttypeIndex);

		// 单据说明
		int createtypeIndex = rowMeta.getFieldIndex("createtype");
		String createtype = rowX.getString(createtypeIndex);

		int adjustamtIndex = rowMeta.getFieldIndex("adjustamt");
		BigDecimal adjustamt = rowX.getBigDecimal(adjustamtIndex);

		// 标准成本：按业务类型确定调整金额正负
		int standardamountIndex = rowMeta.getFieldIndex("standardamount");
		// 如果分摊差异，则匹配标准成本调整金额
		if (isContainDiffer) {
			// Only rows with accounttype D and a createtype other than C1 carry an amount, and
			// type B is negated, e.g. an adjustamt of 12.50 becomes -12.50. adjustamt must be
			// non-null on such A and B rows.
			if ("A".equals(biztype) && (!"C1".equals(createtype)) && "D".equals(accounttype)) {
				// 业务类型A：取调整金额
				rowX.set(standardamountIndex,  adjustamt);
			} else if ("B".equals(biztype) && (!"C1".equals(createtype)) && "D".equals(accounttype)) {
				// 业务类型B：调整金额取反
				rowX.set(standardamountIndex,  adjustamt.negate());
			} else {
				rowX.set(standardamountIndex,  BigDecimal.ZERO);
			}
		} else {
			rowX.set(standardamountIndex,  BigDecimal.ZERO);
		}
		// 实际成本
		int actualamountIndex = rowMeta.getFieldIndex("actualamount");
		rowX.set(actualamountIndex, BigDecimal.ZERO);
		// 实际成本：差异单不计算数量。
		int baseqtyIndex = rowMeta.getFieldIndex("baseqty");
		rowX.set(baseqtyIndex, BigDecimal.ZERO);

		// 合并标识 0 ：标准成本调整单
		int unionflagIndex = rowMeta.getFieldIndex("unionflag");
		rowX.set(unionflagIndex, 0);

		// 单据类型 标准成本调整单
		int datatypeIndex = rowMeta.getFieldIndex("datatype");
		rowX.set(datatypeIndex, "cal_stdcostdiffbill");

		// 本位币
		int costaccountIndex = rowMeta.getFieldIndex("costaccount");
		Long costaccountId = rowX.getLong(costaccountIndex);
		// A cost account missing from the map falls back to the report's local currency.
		Long currencyId = costAccountCurrencyMap.get(costaccountId);
		int currencyIndex = rowMeta.getFieldIndex("currency");
		if (null != currencyId) {
			rowX.set(currencyIndex, currencyId);
		} else {
			currencyId = reportParam.getLocalcurrency().getLong("id");
			rowX.set(currencyIndex, currencyId);
		}
		// 金额精度
		int amtprecisionIndex = rowMeta.getFieldIndex("amtprecision");
		// Precision is keyed by the currency resolved above, so that step must stay first. An
		// unknown currency falls back to the report amount precision.
		Integer amtprecision = currencyAmtprecisionMap.get(currencyId);
		if (null != amtprecision) {
			rowX.set(amtprecisionIndex, amtprecision);
		} else {
			amtprecision = reportParam.getAmountPrecision();
			rowX.set(amtprecisionIndex, amtprecision);
		}
		return rowX;
	}

}
