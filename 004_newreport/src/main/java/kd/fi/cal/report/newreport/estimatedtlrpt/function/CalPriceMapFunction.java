/*
 * Fills four unit prices, each computed as amount divided by quantity. They are the before-period
 * price, the period inbound price, the write-off price and the not-written-off price. Each
 * quotient is rounded to 10 decimals with HALF_UP. For example, amount 100 over quantity 3 gives
 * 33.3333333333.
 */
package kd.fi.cal.report.newreport.estimatedtlrpt.function;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.estimatedtlrpt.EstimateDtlRptParam;

public class CalPriceMapFunction extends MapFunction {
	
	private static final long serialVersionUID = 1L;
	
	private RowMeta rowMeta;
	
	public CalPriceMapFunction(RowMeta rowMeta, EstimateDtlRptParam reportParam) {
		this.rowMeta = rowMeta;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}

	@Override
	public RowX map(RowX rowx) {
		int beforePDPriceIdx = rowMeta.getFieldIndex("beforeperiodprice");
		int periodInPriceIdx = rowMeta.getFieldIndex("periodinprice");
		int periodWFPriceIdx = rowMeta.getFieldIndex("periodwriteoffprice");
		int periodNotWFPriceIdx = rowMeta.getFieldIndex("periodnotwriteoffprice");
		
		int beforePDQtyIdx = rowMeta.getFieldIndex("beforeperiodqty");
		int periodInQtyIdx = rowMeta.getFieldIndex("periodinqty");
		int periodWFQtyIdx = rowMeta.getFieldIndex("periodwriteoffqty");
		int periodNotWFQtyIdx = rowMeta.getFieldIndex("periodnotwriteoffqty");
		
		int beforePDAmountIdx = rowMeta.getFieldIndex("beforeperiodamount");
		int periodInAmountIdx = rowMeta.getFieldIndex("periodinamount");
		int periodWFAmountIdx = rowMeta.getFieldIndex("periodwriteoffamount");
		int periodNotWFAmountIdx = rowMeta.getFieldIndex("periodnotwriteoffamount");

		BigDecimal beforePDQty = rowx.getBigDecimal(beforePDQtyIdx);
		BigDecimal periodInQty = rowx.getBigDecimal(periodInQtyIdx);
		BigDecimal periodWFQty = rowx.getBigDecimal(periodWFQtyIdx);
		BigDecimal periodNotWFQty = rowx.getBigDecimal(periodNotWFQtyIdx);
		
		BigDecimal beforePDAmount = rowx.getBigDecimal(beforePDAmountIdx);
		BigDecimal periodInAmount = rowx.getBigDecimal(periodInAmountIdx);
		BigDecimal periodWFAmount = rowx.getBigDecimal(periodWFAmountIdx);
		BigDecimal periodNotWFAmount = rowx.getBigDecimal(periodNotWFAmountIdx);

		// A zero quantity skips the division, so the price field keeps whatever value it already
		// held, possibly null. Every quantity has to be non-null, because compareTo is called on
		// it directly.
		if (beforePDQty.compareTo(BigDecimal.ZERO) != 0)
			rowx.set(beforePDPriceIdx, beforePDAmount.divide(beforePDQty,
					10, RoundingMode.HALF_UP));
		if (periodInQty.compareTo(BigDecimal.ZERO) != 0)
			rowx.set(periodInPriceIdx, periodInAmount.divide(periodInQty,
					10, RoundingMode.HALF_UP));
		// The write-off price and the not-written-off price are computed independently. They are
		// not derived from each other, even though their quantities share a source.
		if (periodWFQty.compareTo(BigDecimal.ZERO) != 0)
			rowx.set(periodWFPriceIdx, periodWFAmount.divide(periodWFQty,
					10, RoundingMode.HALF_UP));
		if (periodNotWFQty.compareTo(BigDecimal.ZERO) != 0)
			rowx.set(periodNotWFPriceIdx, periodNotWFAmount.divide(periodNotWFQty,
					10, RoundingMode.HALF_UP));
		
		return rowx;
	}
	
}
