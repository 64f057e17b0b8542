/*
 * Row mapper that reverses a receipt row. The period-in quantity and amount are replaced by their
 * negations, and the closing quantity and amount are set to those same negated values. Opening
 * columns are left untouched. Unlike the begin-in mapper, the period-in columns are negated rather
 * than cleared, so the row offsets receipts within the period itself.
 */
package kd.fi.cal.report.newreport.stocksumlrpt.function;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * 已分摊调整-入库(对冲数据) 補入庫
 */

public class InConDataMapFuction extends MapFunction {

	@SuppressWarnings("unused")
	private static final long serialVersionUID = 1L;

	private RowMeta rowMeta;

	public InConDataMapFuction(RowMeta rowMeta) {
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
		// A null is read as zero, so a missing quantity yields 0 in both the period-in and the
		// closing columns.
		rowX.set(periodinqtyIndex, periodinqty.negate());

		/** 期间收入：库存金额 **/
		int periodinamountIndex = rowMeta.getFieldIndex("periodinamount");
		BigDecimal periodinamount = rowX.getBigDecimal(periodinamountIndex);
		if (null == periodinamount)
			periodinamount = BigDecimal.ZERO;
		rowX.set(periodinamountIndex, periodinamount.negate());

		/** 期间 **/
		int periodnumberIndex = rowMeta.getFieldIndex("periodnumber");
		int yearIndex = rowMeta.getFieldIndex("year");
		int monthIndex = rowMeta.getFieldIndex("month");
		rowX.set(periodnumberIndex,
				rowX.getInteger(yearIndex).intValue() * 100 + rowX.getInteger(monthIndex).intValue());

		/** 期末数量 **/
		int periodendqtyIndex = rowMeta.getFieldIndex("periodendqty");
		rowX.set(periodendqtyIndex, periodinqty.negate());

		/** 期末金额 **/
		int periodendamountIndex = rowMeta.getFieldIndex("periodendamount");
		rowX.set(periodendamountIndex, periodinamount.negate());
		return rowX;
	}

}
