/*
 * Reduces each group to a single new "opening balance" header row. The header copies the group's
 * dimension fields from the first row, writes a localized caption into materialnum and sets
 * beginrow to 1. All other fields are left null. The input rows themselves are not emitted.
 */
package kd.fi.cal.report.newreport.estimatedtlrpt.function;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;

public class BeforePeriodSumRowGroupFunction extends GroupReduceFunction {

    private RowMeta rowMeta;

    public BeforePeriodSumRowGroupFunction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        RowX periodRowX = new RowX(rowMeta.getFieldCount());
        // Only the first row is read, because the fields copied from it are expected to be equal
        // across the group.
        RowX rowx = iterable.iterator().next();

        int calOrgIdx = rowMeta.getFieldIndex("calorg");
        int costAccountIdx = rowMeta.getFieldIndex("costaccount");
        int materialIdx = rowMeta.getFieldIndex("material");
        int materialNumIdx = rowMeta.getFieldIndex("materialnum");
        int periodIdx = rowMeta.getFieldIndex("period");
        int beginRowIdx = rowMeta.getFieldIndex("beginrow");
        int baseUnitIdx = rowMeta.getFieldIndex("baseunit");
        int currencyIdx = rowMeta.getFieldIndex("currency");

        periodRowX.set(calOrgIdx, rowx.get(calOrgIdx));
        periodRowX.set(costAccountIdx, rowx.get(costAccountIdx));
        periodRowX.set(materialIdx, rowx.get(materialIdx));
        // The materialnum column carries caption text here rather than a material number, so the
        // row displays as a label.
        periodRowX.set(materialNumIdx, ResManager.loadKDString("期初余额", "SalesEstimateDetailRptQueryPlugin_9", "fi-cal-report", new Object[0]));
        periodRowX.set(periodIdx, rowx.get(periodIdx));
        periodRowX.set(baseUnitIdx, rowx.get(baseUnitIdx));
        periodRowX.set(currencyIdx, rowx.get(currencyIdx));
        // The value beginrow = 1 lets CalPeriodEndGroupFunction, which sorts on "beginrow desc",
        // place this row ahead of the detail rows in the same period.
        periodRowX.set(beginRowIdx, BigDecimal.ONE);

        collector.collect(periodRowX);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
