/*
 * For every row in a group, emits a new row of the same layout with each field's value set by
 * name. Changes to the new rows' fields therefore leave the source rows unchanged. Output count
 * equals input count.
 */
package kd.fi.cal.report.newreport.stockdiffdetaillrpt.function;

import java.util.Iterator;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

/**
 * 逐行复制全部字段生成新行，使复制出的数据与原数据互不影响
 */
public class GetPeriodBeginCopyGroupFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;
    private RowMeta rowMeta;

    public GetPeriodBeginCopyGroupFunction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        Iterator<RowX> iterator = iterable.iterator();
        String[] fieldNames = rowMeta.getFieldNames();
        while (iterator.hasNext()) {
            RowX row = iterator.next();
            // The new row is sized to rowMeta's field count, so the input rows are expected to
            // share that layout.
            RowX newRow = new RowX(rowMeta.getFieldCount());
            for (String fieldName : fieldNames) {
                int fieldIndex = rowMeta.getFieldIndex(fieldName);
                newRow.set(fieldIndex, row.get(fieldIndex));
            }
            collector.collect(newRow);
        }
    }

}
