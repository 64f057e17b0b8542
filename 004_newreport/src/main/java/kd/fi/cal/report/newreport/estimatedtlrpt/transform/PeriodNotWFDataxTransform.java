/*
 * Splits the unioned rows by blockflag and turns the rows of the two period write-off blocks into
 * remaining quantities and amounts. Those rows are then unioned back with the rows of every other
 * block, which pass through untouched.
 */
package kd.fi.cal.report.newreport.estimatedtlrpt.transform;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.estimatedtlrpt.EstimateDtlRptParam;
import kd.fi.cal.report.newreport.estimatedtlrpt.function.NullToZeroMapFunction;
import kd.fi.cal.report.newreport.estimatedtlrpt.function.PeriodNotWriteOffMapFunction;

/**
 * 期间未回冲数据处理：期间未回冲块（出库）与期间回冲出库块的行，未回冲数量、金额 = 出库 - 回冲，
 * 两者清零；其它块的行不变。
 */
public class PeriodNotWFDataxTransform implements IDataXTransform {

    /**
     * The parameter and context are not needed: the split is made on blockflag alone.
     */
    public PeriodNotWFDataxTransform(EstimateDtlRptParam reportParam, ReportDataCtx ctx) {
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // The two filters test the same two flag values, once with "=" joined by "or" and once
        // with "!=" joined by "and", so each row with a blockflag goes to exactly one of the two
        // sets.
        DataSetX notWFSetX = srcData.filter("blockflag = 'periodNotWF' or blockflag = 'periodSonWF'");
        DataSetX otherSetX = srcData.filter("blockflag != 'periodNotWF' and blockflag != 'periodSonWF'");

        // 出库块只填了入库数、回冲块只填了回冲数，另一侧为空时按0相减
        notWFSetX = notWFSetX.map(new NullToZeroMapFunction(notWFSetX.getRowMeta(), new String[]{"periodinqty", "periodinamount", "periodwriteoffqty", "periodwriteoffamount"}));
        // This map must follow the null-to-zero map: reversing the two would hand null operands to
        // the subtraction.
        notWFSetX = notWFSetX.map(new PeriodNotWriteOffMapFunction(notWFSetX.getRowMeta()));
        // Only the write-off rows change; the other blocks' rows re-enter the result as they were
        // filtered.
        return otherSetX.union(notWFSetX);
    }
}
