/*
 * Enriches one block of estimate rows by mapping it through a function chosen by the block flag
 * given at construction. Eight flags are recognised, and several share a function. periodOut and
 * periodNotWF use PeriodOutMapFunction, and periodWF, periodSonWF and adjustbill use
 * PeriodWFMapFunction. The two before period flags and periodInit each have their own function.
 * The flag is also passed into the function, so a shared function can still tell blocks apart.
 */
package kd.fi.cal.report.newreport.estimatedtlrpt.transform;

import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.estimatedtlrpt.EstimateDtlRptParam;
import kd.fi.cal.report.newreport.estimatedtlrpt.function.BeforePeriodOutMapFunction;
import kd.fi.cal.report.newreport.estimatedtlrpt.function.BeforePeriodWFMapFunction;
import kd.fi.cal.report.newreport.estimatedtlrpt.function.InitRecordMapFunction;
import kd.fi.cal.report.newreport.estimatedtlrpt.function.PeriodOutMapFunction;
import kd.fi.cal.report.newreport.estimatedtlrpt.function.PeriodWFMapFunction;

/**
 * 根据块标识为所有的块添加其他数据。
 */
public class AllBolckDataXTransform implements IDataXTransform {

    private EstimateDtlRptParam rptParam;

    private String blockFlag;

    public AllBolckDataXTransform(EstimateDtlRptParam reportParam, String blockFlag, ReportDataCtx ctx) {
        this.rptParam = reportParam;
        this.blockFlag = blockFlag;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        RowMeta rowMeta = srcData.getRowMeta();
        if ("periodOut".equals(blockFlag)) {
            srcData = srcData.map(new PeriodOutMapFunction(rowMeta, rptParam, blockFlag));
        } else if ("periodWF".equals(blockFlag)) {
            srcData = srcData.map(new PeriodWFMapFunction(rowMeta, rptParam, blockFlag));
        } else if ("periodNotWF".equals(blockFlag)) {
            srcData = srcData.map(new PeriodOutMapFunction(rowMeta, rptParam, blockFlag));
        } else if ("periodSonWF".equals(blockFlag)) {
            srcData = srcData.map(new PeriodWFMapFunction(rowMeta, rptParam, blockFlag));
        } else if ("beforePDOut".equals(blockFlag)) {
            srcData = srcData.map(new BeforePeriodOutMapFunction(rowMeta, rptParam, blockFlag));
        } else if ("beforePDWF".equals(blockFlag)) {
            srcData = srcData.map(new BeforePeriodWFMapFunction(rowMeta, rptParam, blockFlag));
        } else if ("periodInit".equals(blockFlag)) {
            srcData = srcData.map(new InitRecordMapFunction(rowMeta, rptParam, blockFlag));
        } else if ("adjustbill".equals(blockFlag)) {
            srcData = srcData.map(new PeriodWFMapFunction(rowMeta, rptParam, blockFlag));
        }
        // Flags are compared by calling equals on the literal, so a null flag matches nothing, and
        // for any unrecognised or null flag the input is returned unchanged.
        return srcData;
    }
}
