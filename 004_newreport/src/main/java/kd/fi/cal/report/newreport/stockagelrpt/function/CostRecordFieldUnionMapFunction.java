/*
 * Gives cost record rows the same signed recalculation as the UnUnion cost record mapper, but
 * writes unionflag 1 and takes its fallbacks from the report parameter. It uses getLocalcurrency's
 * id when the cost account has no currency, and getAmountPrecision when that currency has no
 * precision. For each row, IN keeps quantities and amounts positive, OUT negates them, and
 * accounttype D decides whether values land in the standard or the actual columns. The lookup maps
 * are taken from the parameter once, in the constructor.
 */
package kd.fi.cal.report.newreport.stockagelrpt.function;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportBplatParam;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportUtil;

/**
 * 核算成本记录数据转换：重算数量、金额，并设置本位币和金额精度
 */
public class CostRecordFieldUnionMapFunction extends MapFunction {

	private static final long serialVersionUID = 1L;

	// 输出字段
	private RowMeta rowMeta;
	private Map<Long, Long> costAccountCurrencyMap;
	private StockAgeReportBplatParam reportParam;
	private Map<Long, Integer> currencyAmtprecisionMap;

	public CostRecordFieldUnionMapFunction(RowMeta rowMeta, StockAgeReportBplatParam reportParam) {
		this.rowMeta = rowMeta;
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
		// 重算字段
		// 单据分录业务类型 calbilltype IN OUT
		int calbilltypeIndex = rowMeta.getFieldIndex("calbilltype");
		String calbilltype = rowX.getString(calbilltypeIndex);

		int accounttypeIndex = rowMeta.getFieldIndex("accounttype");
		String accounttype = rowX.getString(accounttypeIndex);

		// 基本数量
		int baseqtyIndex = rowMeta.getFieldIndex("baseqty");
		BigDecimal baseqty = rowX.getBigDecimal(baseqtyIndex);

		// 实际数量
		int actualqtyIndex = rowMeta.getFieldIndex("actualqty");
		BigDecimal actualqty = rowX.getBigDecimal(actualqtyIndex);
		// Only rows outside accounttype D get an actual quantity. Baseqty 3 on OUT gives -3, and
		// any calbilltype other than IN or OUT gives 0.
		if ("IN".equals(calbilltype) && (!"D".equals(accounttype))) {
			actualqty = baseqty;
		} else if ("OUT".equals(calbilltype) && (!"D".equals(accounttype))) {
			actualqty = new BigDecimal("0").subtract(baseqty);
		} else {
			actualqty = BigDecimal.ZERO;
		}
		rowX.set(actualqtyIndex, actualqty);

		// 不是入库的基本数量取负数
		if (!"IN".equals(calbilltype)) {
			rowX.set(baseqtyIndex, (new BigDecimal("0").subtract(baseqty)));
		}

		// 标准数量
		int standardbaseqtyIndex = rowMeta.getFieldIndex("standardbaseqty");
		BigDecimal standardbaseqty = rowX.getBigDecimal(standardbaseqtyIndex);
		// 标准成本
		int standardcostIndex = rowMeta.getFieldIndex("standardcost");
		BigDecimal standardcost = rowX.getBigDecimal(standardcostIndex);

		int standardamountIndex = rowMeta.getFieldIndex("standardamount");
		BigDecimal standardamount = rowX.getBigDecimal(standardamountIndex);
		// For accounttype D, standardcost 100 gives 100 on IN and -100 on OUT. Every other row
		// gets 0.
		if ("IN".equals(calbilltype) && ("D".equals(accounttype))) {
			standardamount = standardcost;
		} else if ("OUT".equals(calbilltype) && ("D".equals(accounttype))) {
			standardamount = (new BigDecimal("0").subtract(standardcost));
		} else {
			standardamount = BigDecimal.ZERO;
		}
		rowX.set(standardamountIndex, standardamount);

		// Uses the original baseqty, so baseqty 8 on an OUT row with accounttype D gives -8, which
		// matches the -8 already written to the baseqty column.
		if ("IN".equals(calbilltype) && ("D".equals(accounttype))) {
			standardbaseqty = baseqty;
		} else if ("OUT".equals(calbilltype) && ("D".equals(accounttype))) {
			standardbaseqty = (new BigDecimal("0").subtract(baseqty));
		} else {
			standardbaseqty = BigDecimal.ZERO;
		}
		rowX.set(standardbaseqtyIndex, standardbaseqty);

		// Both indexes point at actualamount, so the row's own actualamount is what gets signed or
		// zeroed.
		int actualcostIndex = rowMeta.getFieldIndex("actualamount");
		BigDecimal actualcost = rowX.getBigDecimal(actualcostIndex);

		int actualamountIndex = rowMeta.getFieldIndex("actualamount");
		BigDecimal actualamount = rowX.getBigDecimal(actualamountIndex);
		if ("IN".equals(calbilltype) && (!"D".equals(accounttype))) {
			actualamount = actualcost;
		} else if ("OUT".equals(calbilltype) && (!"D".equals(accounttype))) {
			actualamount = (new BigDecimal("0").subtract(actualcost));
		} else {
			actualamount = BigDecimal.ZERO;
		}

		rowX.set(actualamountIndex, actualamount);

		// 合并标识
		int unionflagIndex = rowMeta.getFieldIndex("unionflag");
		// 1 marks these rows as the union set, as opposed to the 0 written by the UnUnion mapper.
		rowX.set(unionflagIndex, 1);

		// 单据类型 核算成本记录
		int datatypeIndex = rowMeta.getFieldIndex("datatype");
		rowX.set(datatypeIndex, "cal_costrecord_subentity");

		// 本位币
		int costaccountIndex = rowMeta.getFieldIndex("costaccount");
		Long costaccountId = rowX.getLong(costaccountIndex);
		Long currencyId = costAccountCurrencyMap.get(costaccountId);
		int currencyIndex = rowMeta.getFieldIndex("currency");
		if (null != currencyId) {
			rowX.set(currencyIndex, currencyId);
		} else {
			// The local currency is read from the report parameter only when a row's cost account
			// has no entry in the map.
			currencyId = reportParam.getLocalcurrency().getLong("id");
			rowX.set(currencyIndex, currencyId);
		}
		// 金额精度
		int amtprecisionIndex = rowMeta.getFieldIndex("amtprecision");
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
