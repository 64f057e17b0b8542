/*
 * Overwrites each row's period field with the long value of its allperiod field, and returns the
 * same row under an unchanged row meta.
 */
package kd.fi.cal.report.newreport.estimatedtlrpt.function;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

public class AllPeriodToPeriodMapFunction extends MapFunction {
	
	private static final long serialVersionUID = 1L;
	private RowMeta rowMeta;
	
	public AllPeriodToPeriodMapFunction(RowMeta rowMeta) {
		this.rowMeta = rowMeta;
	}
	
	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}

	@Override
	public RowX map(RowX rowx) {
		int allperiodIdx = rowMeta.getFieldIndex("allperiod");
		int periodIdx = rowMeta.getFieldIndex("period");
		
		rowx.set(periodIdx,rowx.getLong(allperiodIdx));
		
		return rowx;
	}

}
