/*
 * Row mapper that turns each receipt row into an offsetting opening-balance row. The period-in
 * quantity and amount are cleared, and their negations go into both the opening and the closing
 * columns. The constructor's RowMeta gives the field positions and is also the output schema.
 */
package kd.fi.cal.report.newreport.stocksumlrpt.function;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

public class BeginInConDataMapFuction extends MapFunction {

	@SuppressWarnings("unused")
	private static final long serialVersionUID = 1L;

	private RowMeta rowMeta;

	public BeginInConDataMapFuction(RowMeta rowMeta) {
		this.rowMeta = rowMeta;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}

	@Override
	public RowX map(RowX rowX) {
		int periodinqtyIndex = rowMeta.getFieldIndex("periodinqty");
		BigDecimal periodinqty = rowX.getBigDecimal(periodinqtyIndex);
		if (null == periodinqty)
			periodinqty = BigDecimal.ZERO;
		// The original value stays in the local before the column is cleared, so the negation
		// below still uses it; a null is read as zero.
		rowX.set(periodinqtyIndex, BigDecimal.ZERO);

		int periodinamountIndex = rowMeta.getFieldIndex("periodinamount");
		BigDecimal periodinamount = rowX.getBigDecimal(periodinamountIndex);
		if (null == periodinamount)
			periodinamount = BigDecimal.ZERO;
		rowX.set(periodinamountIndex, BigDecimal.ZERO);

		int periodnumberIndex = rowMeta.getFieldIndex("periodnumber");
		int yearIndex = rowMeta.getFieldIndex("year");
		int monthIndex = rowMeta.getFieldIndex("month");
		// The period key is year*100+month, so month 7 of year y becomes y*100+7; year and month
		// are unboxed directly, so both must be non-null.
		rowX.set(periodnumberIndex,
				rowX.getInteger(yearIndex).intValue() * 100 + rowX.getInteger(monthIndex).intValue());

		int periodbeginqtyIndex = rowMeta.getFieldIndex("periodbeginqty");
		rowX.set(periodbeginqtyIndex, periodinqty.negate());
		int periodbeginamountIndex = rowMeta.getFieldIndex("periodbeginamount");
		rowX.set(periodbeginamountIndex, periodinamount.negate());

		int periodendqtyIndex = rowMeta.getFieldIndex("periodendqty");
		rowX.set(periodendqtyIndex, periodinqty.negate());
		int periodendamountIndex = rowMeta.getFieldIndex("periodendamount");
		rowX.set(periodendamountIndex, periodinamount.negate());
		return rowX;
	}

}
