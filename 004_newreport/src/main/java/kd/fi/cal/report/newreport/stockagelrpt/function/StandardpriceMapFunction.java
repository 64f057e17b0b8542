/*
 * Maps each row in place and returns early at each guard, so the only column it ever writes is
 * standardamount. The layout is the one given to the constructor.
 */
package kd.fi.cal.report.newreport.stockagelrpt.function;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportBplatParam;

/**
 * 按关联到的标准成本单价计算标准金额：标准成本核算（D）的行有标准数量而没有标准金额时，
 * 标准金额 = 标准数量 * 标准成本单价，按金额精度舍入。没有关联到单价的行不变。
 */
public class StandardpriceMapFunction extends MapFunction {

	private static final long serialVersionUID = 1L;

	private RowMeta rowMeta;

	public StandardpriceMapFunction(RowMeta rowMeta, StockAgeReportBplatParam reportParam) {
		this.rowMeta = rowMeta;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}

	@Override
	public RowX map(RowX rowX) {
		BigDecimal standardprice = rowX.getBigDecimal(rowMeta.getFieldIndex("standardprice"));
		String accounttype = rowX.getString(rowMeta.getFieldIndex("accounttype"));
		// The account type must equal D exactly. A row with any other type, or with no joined
		// price, is returned as it came.
		if (standardprice == null || !"D".equals(accounttype)) {
			return rowX;
		}
		int standardamountIndex = rowMeta.getFieldIndex("standardamount");
		BigDecimal standardamount = rowX.getBigDecimal(standardamountIndex);
		BigDecimal standardbaseqty = rowX.getBigDecimal(rowMeta.getFieldIndex("standardbaseqty"));
		// An amount that is present and nonzero is kept. A null or zero quantity also returns
		// early. A stored zero amount is treated the same as a missing one.
		if ((standardamount != null && standardamount.compareTo(BigDecimal.ZERO) != 0)
				|| standardbaseqty == null || standardbaseqty.compareTo(BigDecimal.ZERO) == 0) {
			return rowX;
		}
		standardamount = standardbaseqty.multiply(standardprice);
		Integer amtprecision = rowX.getInteger(rowMeta.getFieldIndex("amtprecision"));
		if (amtprecision != null) {
			// Example: quantity 3 and price 1.235 give 3.705, which rounds HALF_UP to 3.71 at
			// precision 2. With no precision, the full product is stored.
			standardamount = standardamount.setScale(amtprecision, RoundingMode.HALF_UP);
		}
		rowX.set(standardamountIndex, standardamount);
		return rowX;
	}
}
