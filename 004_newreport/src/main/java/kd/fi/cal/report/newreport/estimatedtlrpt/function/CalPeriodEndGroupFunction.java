/*
 * Turns each group's rows into a running balance. It loads the group into a DataSet so that it can
 * sort with orderBy, then walks the rows in order. For each row it writes the balance after that
 * row into beforeperiodqty and beforeperiodamount, and emits the row. getRowx copies each sorted
 * row back into a RowX by field name, following the result meta.
 */
package kd.fi.cal.report.newreport.estimatedtlrpt.function;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Iterator;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

public class CalPeriodEndGroupFunction extends GroupReduceFunction {
	
	private RowMeta rowMeta;
	
	public CalPeriodEndGroupFunction(RowMeta rowMeta) {
		this.rowMeta = rowMeta;
	}
	
	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {

		int periodInQtyIdx = rowMeta.getFieldIndex("periodinqty");
		int periodInAmountIdx = rowMeta.getFieldIndex("periodinamount");
		int periodWFQtyIdx = rowMeta.getFieldIndex("periodwriteoffqty");
		int periodWFAmountIdx = rowMeta.getFieldIndex("periodwriteoffamount");
		int beforePDQtyIdx = rowMeta.getFieldIndex("beforeperiodqty");
		int beforePDAmountIdx = rowMeta.getFieldIndex("beforeperiodamount");

		// Null marks that no row has been seen yet. The first sorted row keeps its own
		// before-period value as the starting balance.
		BigDecimal preRowQty = null;
		BigDecimal preRowAmount = null;
		DataSet dataSet = createDataSet(iterable, rowMeta);
		// Because period is the first sort key, the balance runs on across periods instead of
		// restarting. Sorting "beginrow desc" puts the opening row, where beginrow is 1, ahead of
		// that period's detail rows.
		dataSet = dataSet.orderBy(new String[]{"period","beginrow desc", "bookdate", "auditdate", "billno", "entryid"});
		for (Row row : dataSet) {
			RowX rowx = getRowx(row);
			// Example: the first row carries 50. A later row with periodinqty 10 and
			// periodwriteoffqty 4 gets 50 + 10 − 4 = 56. The next row then builds on 56.
			if (preRowQty == null)
				preRowQty = rowx.getBigDecimal(beforePDQtyIdx);
			else
				preRowQty = preRowQty.add(rowx.getBigDecimal(periodInQtyIdx))
						.subtract(rowx.getBigDecimal(periodWFQtyIdx));
			rowx.set(beforePDQtyIdx, preRowQty);

			// The amount follows the same rule as the quantity, using periodinamount and
			// periodwriteoffamount.
			if (preRowAmount == null)
				preRowAmount = rowx.getBigDecimal(beforePDAmountIdx);
			else
				preRowAmount = preRowAmount.add(rowx.getBigDecimal(periodInAmountIdx))
						.subtract(rowx.getBigDecimal(periodWFAmountIdx));
			rowx.set(beforePDAmountIdx, preRowAmount);

			collector.collect(rowx);
		}

	}

	public DataSet createDataSet(Iterable<RowX> iterable, RowMeta rowMeta){
		// The string given to Algo.create only names the Algo instance; it has no effect on the
		// computation.
		Algo algo = Algo.create("kd.fi.cal.report.newreport.saleestimatedtlrpt.function.CalPeriodEndGroupFunction");
		Iterator<RowX> funcIterator = iterable.iterator();
		return algo.createDataSet(new RowXIterator(funcIterator), rowMeta);
	}

	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}
	/**
	 * Adapts the group's RowX iterator into the Object[] rows that createDataSet expects. It reads
	 * lazily, so the group iterator is consumed only once.
	 */
	private static class RowXIterator implements Iterator<Object[]>, Serializable {
		private static final long serialVersionUID = -8990351274825611328L;

		private Iterator<RowX> iterable;

		RowXIterator(Iterator<RowX> iterable) {
			this.iterable = iterable;
		}

		public boolean hasNext() {
			return this.iterable.hasNext();
		}

		public Object[] next() {
			RowX rowValue = iterable.next();
			return rowValue.values();
		}
	}
	/**
	 * Values are taken by field name in the order of the result meta, so the DataSet fields must
	 * carry the same names as the meta.
	 */
	private RowX getRowx(Row row) {
		Field[] fields = getResultRowMeta().getFields();
		Object[] values = new Object[fields.length];
		for (int i = 0; i < fields.length; i++) {
			values[i] = row.get(fields[i].getName());
		}
		return new RowX(values);
	}
}
