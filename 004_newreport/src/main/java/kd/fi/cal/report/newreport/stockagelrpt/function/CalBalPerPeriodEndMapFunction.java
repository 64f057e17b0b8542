/*
 * Maps one balance row at a time into the stock age columns, writing into the incoming row and
 * returning it. The constructor takes references to the three lookup maps and reads the fallback
 * currency id and precision out of the parameter, so the function holds only those parts. The
 * subclass differs only in the datatype value it writes.
 */
package kd.fi.cal.report.newreport.stockagelrpt.function;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportBplatParam;

/**
 * 余额期末数据转换为库龄结构：期末结存作为一笔入库。
 * 标准成本核算（D）取期末标准成本，核算组织分摊差异时加上期末差异；其它取期末实际成本。
 * 本位币、金额精度与核算成本记录的处理相同。
 */
public class CalBalPerPeriodEndMapFunction extends MapFunction {

	private static final long serialVersionUID = 1L;

	// 输出字段
	private RowMeta rowMeta;
	private Map<Long, Boolean> containDiffermap;
	private Map<Long, Long> costAccountCurrencyMap;
	private Map<Long, Integer> currencyAmtprecisionMap;
	private Long paramCurrencyId;
	private Integer paramAmtprecision;
	private String datatype;

	public CalBalPerPeriodEndMapFunction(RowMeta rowMeta, StockAgeReportBplatParam reportParam) {
		this(rowMeta, reportParam, "cal_bal");
	}

	/**
	 * Protected so that a subclass can write another datatype; the public constructor writes
	 * cal_bal.
	 */
	protected CalBalPerPeriodEndMapFunction(RowMeta rowMeta, StockAgeReportBplatParam reportParam, String datatype) {
		this.rowMeta = rowMeta;
		this.containDiffermap = reportParam.getContainDiffermap();
		this.costAccountCurrencyMap = reportParam.getCostAccountCurrencyMap();
		this.currencyAmtprecisionMap = reportParam.getCurrencyAmtprecisionMap();
		// getLocalcurrency must already be set here, or construction fails.
		this.paramCurrencyId = reportParam.getLocalcurrency().getLong("id");
		this.paramAmtprecision = reportParam.getAmountPrecision();
		this.datatype = datatype;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}

	@Override
	public RowX map(RowX rowX) {
		// Null balance values read as zero through getValue.
		BigDecimal periodendqty = getValue(rowX, "periodendqty");
		String accounttype = rowX.getString(rowMeta.getFieldIndex("accounttype"));
		Long calorgId = rowX.getLong(rowMeta.getFieldIndex("calorg"));

		rowX.set(rowMeta.getFieldIndex("baseqty"), periodendqty);
		// Example: a D row with end standard cost 100 and difference 8 in an org that allocates
		// gives standardamount 108, while an org that does not allocate, or has no entry in the
		// map, gives 100. D rows zero the actual columns and other rows zero the standard ones, so
		// each row counts on one side only.
		if ("D".equals(accounttype)) {
			BigDecimal standardamount = getValue(rowX, "periodendstandardcost");
			if (Boolean.TRUE.equals(containDiffermap.get(calorgId))) {
				standardamount = standardamount.add(getValue(rowX, "periodendcostdiff"));
			}
			rowX.set(rowMeta.getFieldIndex("standardbaseqty"), periodendqty);
			rowX.set(rowMeta.getFieldIndex("standardamount"), standardamount);
			rowX.set(rowMeta.getFieldIndex("actualqty"), BigDecimal.ZERO);
			rowX.set(rowMeta.getFieldIndex("actualamount"), BigDecimal.ZERO);
		} else {
			rowX.set(rowMeta.getFieldIndex("actualqty"), periodendqty);
			rowX.set(rowMeta.getFieldIndex("actualamount"), getValue(rowX, "periodendactualcost"));
			rowX.set(rowMeta.getFieldIndex("standardbaseqty"), BigDecimal.ZERO);
			rowX.set(rowMeta.getFieldIndex("standardamount"), BigDecimal.ZERO);
		}

		// 单据类型
		rowX.set(rowMeta.getFieldIndex("datatype"), datatype);

		// 本位币：成本账簿没有对应币别时取参数的本位币
		Long costaccountId = rowX.getLong(rowMeta.getFieldIndex("costaccount"));
		// A cost account missing from the map takes the parameter's local currency; the precision
		// is then looked up for the chosen currency and falls back to the parameter precision.
		Long currencyId = costAccountCurrencyMap.get(costaccountId);
		if (null == currencyId) {
			currencyId = paramCurrencyId;
		}
		rowX.set(rowMeta.getFieldIndex("currency"), currencyId);
		// 金额精度
		Integer amtprecision = currencyAmtprecisionMap.get(currencyId);
		if (null == amtprecision) {
			amtprecision = paramAmtprecision;
		}
		rowX.set(rowMeta.getFieldIndex("amtprecision"), amtprecision);
		return rowX;
	}

	private BigDecimal getValue(RowX rowX, String field) {
		BigDecimal value = rowX.getBigDecimal(rowMeta.getFieldIndex(field));
		return value == null ? BigDecimal.ZERO : value;
	}
}
