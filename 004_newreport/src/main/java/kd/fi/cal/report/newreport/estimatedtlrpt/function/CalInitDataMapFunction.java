/*
 * Adds the opening quantity and amount (initqty and initamount) onto the before-period quantity
 * and amount. The opening fields are left unchanged.
 */
package kd.fi.cal.report.newreport.estimatedtlrpt.function;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

public class CalInitDataMapFunction extends MapFunction {
	
	private static final long serialVersionUID = 1L;
	
	private RowMeta rowMeta;
	
	public CalInitDataMapFunction(RowMeta rowMeta) {
		this.rowMeta = rowMeta;
	}
	
	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}

	@Override
	public RowX map(RowX rowx) {
		int initQtyIdx = rowMeta.getFieldIndex("initqty");
		int initAmountIdx = rowMeta.getFieldIndex("initamount");
		int beforePDQtyIdx = rowMeta.getFieldIndex("beforeperiodqty");
		int beforePDAmountIdx = rowMeta.getFieldIndex("beforeperiodamount");

		// For example, initqty 20 and beforeperiodqty 70 give 90. Both values have to be non-null,
		// or add fails.
		rowx.set(beforePDQtyIdx, rowx.getBigDecimal(initQtyIdx).add(rowx.getBigDecimal(beforePDQtyIdx)));
		rowx.set(beforePDAmountIdx, rowx.getBigDecimal(initAmountIdx).add(rowx.getBigDecimal(beforePDAmountIdx)));

		return rowx;
	}
}
