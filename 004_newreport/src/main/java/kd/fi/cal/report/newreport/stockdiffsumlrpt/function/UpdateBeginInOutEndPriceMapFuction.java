/*
 * Fills the begin, inflow, outflow and end unit-price fields of each row by dividing that
 * section's standard amount by its quantity, then returns the same row under the same RowMeta.
 * Prices come from the standard-amount fields, not the plain amount fields. Each of the four
 * prices is computed on its own through getPriceSelect, so a zero or missing quantity in one
 * section leaves the other prices unaffected.
 */
package kd.fi.cal.report.newreport.stockdiffsumlrpt.function;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

public class UpdateBeginInOutEndPriceMapFuction extends MapFunction {
	
	private static final long serialVersionUID = 1L;
	
	private RowMeta rowMeta;

	public UpdateBeginInOutEndPriceMapFuction(RowMeta rowMeta) {
		this.rowMeta = rowMeta;
	}

	public RowMeta getResultRowMeta() {
		return this.rowMeta;
	}

	public RowX map(RowX rowX) {
		int periodbeginqtyIndex = this.rowMeta.getFieldIndex("periodbeginqty");
		int periodbeginstandardamountIndex = this.rowMeta.getFieldIndex("periodbeginstandardamount");
		int periodbeginpriceIndex = this.rowMeta.getFieldIndex("periodbeginprice");
		rowX.set(periodbeginpriceIndex, getPriceSelect(rowX.getBigDecimal(periodbeginstandardamountIndex), rowX.getBigDecimal(periodbeginqtyIndex)));

		int periodinqtyIndex = this.rowMeta.getFieldIndex("periodinqty");
		int periodinstandardamountIndex = this.rowMeta.getFieldIndex("periodinstandardamount");
		int periodinpriceIndex = this.rowMeta.getFieldIndex("periodinprice");
		rowX.set(periodinpriceIndex, getPriceSelect(rowX.getBigDecimal(periodinstandardamountIndex), rowX.getBigDecimal(periodinqtyIndex)));

		int periodoutqtyIndex = this.rowMeta.getFieldIndex("periodoutqty");
		int periodoutstandardamountIndex = this.rowMeta.getFieldIndex("periodoutstandardamount");
		int periodoutpriceIndex = this.rowMeta.getFieldIndex("periodoutprice");
		rowX.set(periodoutpriceIndex, getPriceSelect(rowX.getBigDecimal(periodoutstandardamountIndex), rowX.getBigDecimal(periodoutqtyIndex)));

		int periodendqtyIndex = this.rowMeta.getFieldIndex("periodendqty");
		int periodendstandardamountIndex = this.rowMeta.getFieldIndex("periodendstandardamount");
		int periodendpriceIndex = this.rowMeta.getFieldIndex("periodendprice");
		rowX.set(periodendpriceIndex, getPriceSelect(rowX.getBigDecimal(periodendstandardamountIndex), rowX.getBigDecimal(periodendqtyIndex)));

		return rowX;
	}

	/**
	 * Returns zero when either value is null or the quantity is zero, which avoids an
	 * ArithmeticException from the division. Otherwise it divides to 20 decimal places with
	 * rounding mode 4, BigDecimal.ROUND_HALF_UP, so 100 / 3 gives 33.33333333333333333333 and 2 /
	 * 3 ends in ...67.
	 */
	private BigDecimal getPriceSelect(BigDecimal priceamount, BigDecimal qty) {
		BigDecimal priceselect = BigDecimal.ZERO;
		if ((priceamount != null) && (qty != null) && (qty.compareTo(BigDecimal.ZERO) != 0)) {
			priceselect = priceamount.divide(qty, 20, 4);
		}
		return priceselect;
	}
}
