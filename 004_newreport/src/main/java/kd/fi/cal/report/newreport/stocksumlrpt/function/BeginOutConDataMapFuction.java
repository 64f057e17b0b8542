/*
 * Row mapper that moves each row's period-in quantity and amount into the opening and closing
 * columns with their sign kept, then zeroes the period-in columns. The row then adds to balances
 * rather than to receipts. It is the sign-opposite of the begin-in mapper, which writes negated
 * values. Field positions are looked up by name in the constructor's RowMeta on every call, and
 * that RowMeta is also returned as the result schema.
 */
package kd.fi.cal.report.newreport.stocksumlrpt.function;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * 期初及出库分摊结果对冲，期初数和出库传出数据计算 /已分摊调整-期初(对冲数据)
 */

public class BeginOutConDataMapFuction extends MapFunction {

	@SuppressWarnings("unused")
	private static final long serialVersionUID = 1L;

	private RowMeta rowMeta;

	public BeginOutConDataMapFuction(RowMeta rowMeta) {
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
		rowX.set(periodinqtyIndex, BigDecimal.ZERO);

		/** 期间收入：库存金额 **/
		int periodinamountIndex = rowMeta.getFieldIndex("periodinamount");
		BigDecimal periodinamount = rowX.getBigDecimal(periodinamountIndex);
		if (null == periodinamount)
			periodinamount = BigDecimal.ZERO;
		rowX.set(periodinamountIndex, BigDecimal.ZERO);

		/** 期间 **/
		int periodnumberIndex = rowMeta.getFieldIndex("periodnumber");
		int yearIndex = rowMeta.getFieldIndex("year");
		int monthIndex = rowMeta.getFieldIndex("month");
		// The period key is year*100+month, e.g. month 4 of year y gives y*100+4; it relies on
		// year and month being non-null Integers.
		rowX.set(periodnumberIndex,
				rowX.getInteger(yearIndex).intValue() * 100 + rowX.getInteger(monthIndex).intValue());

		/** 期初数量 **/
		int periodbeginqtyIndex = rowMeta.getFieldIndex("periodbeginqty");
		rowX.set(periodbeginqtyIndex, periodinqty);

		/** 期初金额 **/
		int periodbeginamountIndex = rowMeta.getFieldIndex("periodbeginamount");
		rowX.set(periodbeginamountIndex, periodinamount);

		/** 期末数量 **/
		int periodendqtyIndex = rowMeta.getFieldIndex("periodendqty");
		rowX.set(periodendqtyIndex, periodinqty);
		/** 期末金额 **/
		int periodendamountIndex = rowMeta.getFieldIndex("periodendamount");
		rowX.set(periodendamountIndex, periodinamount);
		return rowX;
	}

}
