/*
 * Row mapper that recomputes each row's closing balance from its other columns. Closing quantity
 * and amount become opening plus period-in minus period-out. The closing unit price is then
 * derived as closing amount divided by closing quantity. Every null input column is read as zero,
 * and the incoming closing values are overwritten, not added to. The constructor's RowMeta
 * supplies field positions and is returned as the output schema.
 */
package kd.fi.cal.report.newreport.stocksumlrpt.function;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

public class EndConOutNoinDataMapFunction extends MapFunction {

	@SuppressWarnings("unused")
	private static final long serialVersionUID = 1L;

	private RowMeta rowMeta;

	public EndConOutNoinDataMapFunction(RowMeta rowMeta) {
		this.rowMeta = rowMeta;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}

	@Override
	public RowX map(RowX rowX) {

		// period end qty 期末数量
		int periodendqtyIndex = rowMeta.getFieldIndex("periodendqty");
		BigDecimal periodendqty = rowX.getBigDecimal(periodendqtyIndex);
		if (null == periodendqty)
			periodendqty = BigDecimal.ZERO;
		// period end amount 期末金额
		int periodendamountIndex = rowMeta.getFieldIndex("periodendamount");
		BigDecimal periodendamount = rowX.getBigDecimal(periodendamountIndex);
		if (null == periodendamount)
			periodendamount = BigDecimal.ZERO;

		// period begin qty期初数量
		int periodbeginqtyIndex = rowMeta.getFieldIndex("periodbeginqty");
		BigDecimal periodbeginqty = rowX.getBigDecimal(periodbeginqtyIndex);
		if (null == periodbeginqty)
			periodbeginqty = BigDecimal.ZERO;
		// period begin amount期初金额
		int periodbeginamountIndex = rowMeta.getFieldIndex("periodbeginamount");
		BigDecimal periodbeginamount = rowX.getBigDecimal(periodbeginamountIndex);
		if (null == periodbeginamount)
			periodbeginamount = BigDecimal.ZERO;
		// period inqty 期间收入数量
		int periodinqtyIndex = rowMeta.getFieldIndex("periodinqty");
		BigDecimal periodinqty = rowX.getBigDecimal(periodinqtyIndex);
		if (null == periodinqty)
			periodinqty = BigDecimal.ZERO;
		// period in amount 期间收入成本
		int periodinamountIndex = rowMeta.getFieldIndex("periodinamount");
		BigDecimal periodinamount = rowX.getBigDecimal(periodinamountIndex);
		if (null == periodinamount)
			periodinamount = BigDecimal.ZERO;

		// period out qty 期间发出数量
		int periodoutqtyIndex = rowMeta.getFieldIndex("periodoutqty");
		BigDecimal periodoutqty = rowX.getBigDecimal(periodoutqtyIndex);
		if (null == periodoutqty)
			periodoutqty = BigDecimal.ZERO;
		// period out amount 期间发出成本
		int periodoutamountIndex = rowMeta.getFieldIndex("periodoutamount");
		BigDecimal periodoutamount = rowX.getBigDecimal(periodoutamountIndex);
		if (null == periodoutamount)
			periodoutamount = BigDecimal.ZERO;
		// period end qty 期初数量 +期间收入数量 -期间发出数量
		rowX.set(periodendqtyIndex, periodbeginqty.add(periodinqty).subtract(periodoutqty));

		// period end amount 期初金额 +期间收入金额 -期间发出金额
		rowX.set(periodendamountIndex, periodbeginamount.add(periodinamount).subtract(periodoutamount));

		/** 期末成本单价 金额/数量 **/
		int periodendpriceIndex = rowMeta.getFieldIndex("periodendprice");
		// The price is read back from the row after the two sets above, so it uses the recomputed
		// closing values; e.g. amount 100 and quantity 8 give 12.5, and quantity 0 gives price 0.
		rowX.set(periodendpriceIndex,
				getPriceSelect(rowX.getBigDecimal(periodendamountIndex), rowX.getBigDecimal(periodendqtyIndex)));

		return rowX;
	}

	private BigDecimal getPriceSelect(BigDecimal amount, BigDecimal qty) {
		BigDecimal price = BigDecimal.ZERO;
		// Nulls and a zero quantity yield a zero price instead of an exception from the division.
		if (amount != null && qty != null && qty.compareTo(BigDecimal.ZERO) != 0) {
			// Scale 20 with rounding mode 4, which BigDecimal defines as ROUND_HALF_UP, so e.g.
			// 10/3 becomes 3.33333333333333333333.
			price = amount.divide(qty, 20, 4);
		}
		return price;

	}

}
