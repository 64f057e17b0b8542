/*
 * Row mapper that turns a receipt row into a negative issue row. The period-in quantity and amount
 * are cleared, period-out receives their negations, and the closing columns receive the original
 * values. Since closing = opening + in - out, an input of 5 with opening 0 becomes in 0, out -5
 * and closing 5, so the row's own balance stays consistent.
 */
package kd.fi.cal.report.newreport.stocksumlrpt.function;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 *已分摊调整-出库(对冲数据) ---补传出
 *
 */

public class OutConDataMapFuction extends MapFunction {

	@SuppressWarnings("unused")
	private static final long serialVersionUID = 1L;

	private RowMeta rowMeta;

	public OutConDataMapFuction(RowMeta rowMeta) {
		this.rowMeta = rowMeta;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}

	@Override
	public RowX map(RowX rowX) {
		/** 期间收入：库存数量 **/
		int periodinqtyIndex = rowMeta.getFieldIndex("periodinqty");
		BigDecimal periodinqty = rowX.getBigDecimal(periodinqtyIndex);
		if (null == periodinqty)
			periodinqty = BigDecimal.ZERO;
		// The original value survives in the local, which the period-out and closing steps below
		// read after this column is zeroed.
		rowX.set(periodinqtyIndex, BigDecimal.ZERO);

		/** 期间收入：库存金额 **/
		int periodinamountIndex = rowMeta.getFieldIndex("periodinamount");
		BigDecimal periodinamount = rowX.getBigDecimal(periodinamountIndex);
		if (null == periodinamount)
			periodinamount = BigDecimal.ZERO;
		rowX.set(periodinamountIndex, BigDecimal.ZERO);

		/** 期间发出数量 **/
		int periodoutqtyIndex = rowMeta.getFieldIndex("periodoutqty");
		rowX.set(periodoutqtyIndex, periodinqty.negate());

		/** 期间发出金额 **/
		int periodoutamountIndex = rowMeta.getFieldIndex("periodoutamount");
		rowX.set(periodoutamountIndex, periodinamount.negate());

		/** 期间 **/
		int periodnumberIndex = rowMeta.getFieldIndex("periodnumber");
		int yearIndex = rowMeta.getFieldIndex("year");
		int monthIndex = rowMeta.getFieldIndex("month");
		// The period key is year*100+month, the same layout the other mappers in this package
		// write.
		rowX.set(periodnumberIndex,
				rowX.getInteger(yearIndex).intValue() * 100 + rowX.getInteger(monthIndex).intValue());

		/** 期末数量 **/
		int periodendqtyIndex = rowMeta.getFieldIndex("periodendqty");
		rowX.set(periodendqtyIndex, periodinqty);

		/** 期末金额 **/
		int periodendamountIndex = rowMeta.getFieldIndex("periodendamount");
		rowX.set(periodendamountIndex, periodinamount);

		return rowX;
	}

}
