/*
 * Keeps one row per group: it emits whichever row the iterator yields first and drops the rest, so
 * rows that share the grouping keys collapse to a single row.
 */
package kd.fi.cal.report.newreport.estimatedtlrpt.function;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

/**
 * @Description 期间汇总相同维度的结果收集
 */
public class CollectSameDimGroupFunction extends GroupReduceFunction {

    private RowMeta rowMeta;


    public CollectSameDimGroupFunction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        RowX rowX = iterable.iterator().next();
        collector.collect(rowX);
    }


    @Override
    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }

}
