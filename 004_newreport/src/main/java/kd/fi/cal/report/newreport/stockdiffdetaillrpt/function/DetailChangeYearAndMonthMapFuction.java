/*
 * Prepares each row in place: copies the period value into month, sets the secondary sort column
 * to 0 and sets linetype to 1.
 */
package kd.fi.cal.report.newreport.stockdiffdetaillrpt.function;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * 以期间填充月份，并设置排序列与行类型
 *
 */
public class DetailChangeYearAndMonthMapFuction extends MapFunction {

    private static final long serialVersionUID = 1L;
    private RowMeta rowMeta;

    public DetailChangeYearAndMonthMapFuction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    @Override
    public RowX map(RowX rowX) {

        int monthIndex = rowMeta.getFieldIndex("month");
        int periodIdx = rowMeta.getFieldIndex("period");
        // month receives the period value unchanged, for example period 3 gives month 3.
        int periodnumber = rowX.getInteger(periodIdx);
        rowX.set(monthIndex, periodnumber);
        int ordercol_secondIndex = rowMeta.getFieldIndex("ordercol_second");
        rowX.set(ordercol_secondIndex, 0);
        int linetypeIndex = rowMeta.getFieldIndex("linetype");
        rowX.set(linetypeIndex, 1);

        return rowX;
    }
}
