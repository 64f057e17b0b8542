/*
 * Recomputes signed quantities and amounts for cost record rows, tags them as
 * cal_costrecord_subentity and marks them with unionflag 0. Calbilltype IN keeps values positive
 * and OUT negates them. Accounttype D sends the value into the standard quantity and amount
 * columns, any other accounttype sends it into actualqty and actualamount, and the other pair is
 * set to zero. Currency and precision come from the maps passed in, with the constructor's
 * currency and precision arguments as fallbacks, so no report parameter is needed.
 */
package kd.fi.cal.report.newreport.stockagelrpt.function;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportUtil;

public class CostRecordFieldUnUnionMapFunction extends MapFunction {

	private static final long serialVersionUID = 1L;

	// 输出字段
	private RowMeta rowMeta;
	private Map<Long, Long> costAccountCurrencyMap;
	private Map<Long, Integer> currencyAmtprecisionMap;
	/**
	 * Written as the currency when the row's costaccount has no entry in costAccountCurrencyMap.
	 */
	private Long paramCurrencyId;
	/**
	 * Written as the precision when the resolved currency has no entry in currencyAmtprecisionMap.
	 */
	private Integer paramAmtprecision;

	public CostRecordFieldUnUnionMapFunction(RowMeta rowMeta, Map<Long, Long> costAccountCurrencyMap,
			Map<Long, Integer> currencyAmtprecisionMap, Long paramCurrencyId, Integer paramAmtprecision) {
		this.rowMeta = rowMeta;
		this.costAccountCurrencyMap = costAccountCurrencyMap;
		this.currencyAmtprecisionMap = currencyAmtprecisionMap;
		this.paramCurrencyId = paramCurrencyId;
		this.paramAmtprecision = paramAmtprecision;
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
		// Actual quantity counts only rows outside accounttype D. Baseqty 5 gives actualqty 5 for
		// IN and -5 for OUT. Any other calbilltype, or accounttype D, gives 0.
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
		// Standard amount applies the same sign rule but only for accounttype D: standardcost 100
		// becomes 100 on IN and -100 on OUT, and 0 otherwise.
		if ("IN".equals(calbilltype) && ("D".equals(accounttype))) {
			standardamount = standardcost;
		} else if ("OUT".equals(calbilltype) && ("D".equals(accounttype))) {
			standardamount = (new BigDecimal("0").subtract(standardcost));
		} else {
			standardamount = BigDecimal.ZERO;
		}
		rowX.set(standardamountIndex, standardamount);

		if ("IN".equals(calbilltype) && ("D".equals(accounttype))) {
			standardbaseqty = baseqty;
		} else if ("OUT".equals(calbilltype) && ("D".equals(accounttype))) {
			standardbaseqty = (new BigDecimal("0").subtract(baseqty));
		} else {
			standardbaseqty = BigDecimal.ZERO;
		}
		rowX.set(standardbaseqtyIndex, standardbaseqty);

		// This index and the next both point at the actualamount column, so the sign is applied to
		// the row's existing actualamount value.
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
		// 0 marks these rows as the non-union set; the union variant of this mapper writes 1.
		rowX.set(unionflagIndex, 0);

		// 单据类型 核算成本记录
		int datatypeIndex = rowMeta.getFieldIndex("datatype");
		rowX.set(datatypeIndex, "cal_costrecord_subentity");

		// 本位币
		int costaccountIndex = rowMeta.getFieldIndex("costaccount");
		Long costaccountId = rowX.getLong(costaccountIndex);
		// The currency id, whether mapped or the fallback, is also the key for the precision
		// lookup below.
		Long currencyId = costAccountCurrencyMap.get(costaccountId);
		int currencyIndex = rowMeta.getFieldIndex("currency");
		if (null != currencyId) {
			rowX.set(currencyIndex, currencyId);
		} else {
			currencyId = paramCurrencyId;
			rowX.set(currencyIndex, currencyId);
		}
		// 金额精度
		int amtprecisionIndex = rowMeta.getFieldIndex("amtprecision");
		Integer amtprecision = currencyAmtprecisionMap.get(currencyId);
		if (null != amtprecision) {
			rowX.set(amtprecisionIndex, amtprecision);
		} else {
			amtprecision = paramAmtprecision;
			rowX.set(amtprecisionIndex, amtprecision);
		}
		return rowX;
	}

}
