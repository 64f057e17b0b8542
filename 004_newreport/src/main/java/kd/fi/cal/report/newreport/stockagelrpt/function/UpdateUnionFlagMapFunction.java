/*
 * Overwrites the unionflag column of every row with the fixed number given to the constructor,
 * keeping the row layout.
 */
package kd.fi.cal.report.newreport.stockagelrpt.function;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * 更新合并标识
 */
public class UpdateUnionFlagMapFunction extends MapFunction {

	private static final long serialVersionUID = 1L;

	private RowMeta rowMeta;
	private int unionflagNum;

	public UpdateUnionFlagMapFunction(RowMeta rowMeta, int unionflagNum) {
		this.rowMeta = rowMeta;
		this.unionflagNum = unionflagNum;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}

	@Override
	public RowX map(RowX rowX) {
		// The index is looked up for each row, but the value written is the same for all rows.
		int unionflagIndex = rowMeta.getFieldIndex("unionflag");
		rowX.set(unionflagIndex, unionflagNum);
		return rowX;
	}
}
