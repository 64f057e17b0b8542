/*
 * Adds period subtotal and overall total rows to the estimate detail rows. Detail rows get three
 * marker fields set to zero. Period subtotals are reduced per calorg, costaccount, material and
 * period, and totals are reduced per calorg, costaccount and material from those subtotals. All
 * three sets are unioned before a map sets the row colouring.
 */
package kd.fi.cal.report.newreport.estimatedtlrpt.transform;

import java.math.BigDecimal;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.estimatedtlrpt.EstimateDtlRptParam;
import kd.fi.cal.report.newreport.estimatedtlrpt.function.PeriodSumRowGroupFunction;
import kd.fi.cal.report.newreport.estimatedtlrpt.function.SetSumRowColorMapFunction;
import kd.fi.cal.report.newreport.estimatedtlrpt.function.SumRowGroupFunction;

public class AddSumRowDataxTransfrom implements IDataXTransform {

    private EstimateDtlRptParam rptParam;

    public AddSumRowDataxTransfrom(EstimateDtlRptParam reportParam, ReportDataCtx ctx) {
        this.rptParam = reportParam;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        srcData = srcData.addFields(new Field[]{new Field("periodsumrow", DataType.BigDecimalType),
                        new Field("sumrow", DataType.BigDecimalType),
                        new Field("linetype", DataType.BigDecimalType)},
                new Object[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});

        // Both group functions are built from srcData's row meta after the three markers are
        // added, so their output follows the same field layout as the detail rows.
        DataSetX periodSumSetX = srcData.groupBy(new String[]{"calorg", "costaccount", "material", "period"}).reduceGroup(new PeriodSumRowGroupFunction(srcData.getRowMeta()));
        DataSetX sumSetX = periodSumSetX.groupBy(new String[]{"calorg", "costaccount", "material"}).reduceGroup(new SumRowGroupFunction(srcData.getRowMeta()));
        // The union keeps detail, subtotal and total rows side by side, and the colour map that
        // follows runs over all of them with the merged row meta and rptParam.
        srcData = srcData.union(periodSumSetX).union(sumSetX);
        //添加设置背景色字段
        srcData = srcData.map(new SetSumRowColorMapFunction(srcData.getRowMeta(), rptParam));
        return srcData;
    }
}
