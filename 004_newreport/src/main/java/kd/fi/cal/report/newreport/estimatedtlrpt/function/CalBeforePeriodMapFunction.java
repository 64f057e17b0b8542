/*
 * Nets the before-period write-off off the before-period balance and then zeroes the write-off
 * columns. For example, beforeperiodqty 100 with beforeperiodwfqty 30 becomes 70, and the
 * write-off quantity becomes 0.
 */
package kd.fi.cal.report.newreport.estimatedtlrpt.function;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

public class CalBeforePeriodMapFunction extends MapFunction {
	
	private static final long serialVersionUID = 1L;
	
	private RowMeta rowMeta;
	
	public CalBeforePeriodMapFunction(RowMeta rowMeta) {
		this.rowMeta = rowMeta;
	}
	
	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}

	@Override
	public RowX map(RowX rowx) {
		int beforePDQtyIdx = rowMeta.getFieldIndex("beforeperiodqty");
		int beforePDAmountIdx = rowMeta.getFieldIndex("beforeperiodamount");
		
		int beforePDWFQtyIdx = rowMeta.getFieldIndex("beforeperiodwfqty");
		int beforePDWFAmountIdx = rowMeta.getFieldIndex("beforeperiodwfamount");

		// All four fields have to be non-null, because subtract is called on them directly.
		rowx.set(beforePDQtyIdx, rowx.getBigDecimal(beforePDQtyIdx).subtract(rowx.getBigDecimal(beforePDWFQtyIdx)));
		rowx.set(beforePDAmountIdx, rowx.getBigDecimal(beforePDAmountIdx).subtract(rowx.getBigDecimal(beforePDWFAmountIdx)));
		// Zeroing the write-off columns means that mapping the row again, or summing it later,
		// does not subtract the same write-off twice.
		rowx.set(beforePDWFQtyIdx, BigDecimal.ZERO);
		rowx.set(beforePDWFAmountIdx, BigDecimal.ZERO);

		return rowx;
	}

}
