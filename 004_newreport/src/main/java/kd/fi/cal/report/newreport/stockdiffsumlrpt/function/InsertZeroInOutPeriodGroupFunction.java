/*
 * Reduces each group by emitting a new RowX for each input row and copying every field named in
 * rowMeta by index. The output therefore has the same rows, order and values as the group, and no
 * row is added, dropped or altered.
 */
package kd.fi.cal.report.newreport.stockdiffsumlrpt.function;

import java.util.Iterator;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

public class InsertZeroInOutPeriodGroupFunction extends GroupReduceFunction{
	
	private static final long serialVersionUID = 1L;
	private RowMeta rowMeta;

	
	public InsertZeroInOutPeriodGroupFunction(RowMeta rowMeta) {
		this.rowMeta = rowMeta;
	}
	
	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}
	
	@Override
	public void reduce(Iterable<RowX> rows, Collector collector) {
		Iterator<RowX> it = rows.iterator();
		String[] fnames = rowMeta.getFieldNames();
		while(it.hasNext()) {
			RowX row = it.next();
			RowX rowX = new RowX(rowMeta.getFieldCount());
			for(String fname : fnames) {
				int idx = rowMeta.getFieldIndex(fname);
				Object val = row.get(idx);
				rowX.set(idx,val);
			}
			collector.collect(rowX);	
		}
	}
}
