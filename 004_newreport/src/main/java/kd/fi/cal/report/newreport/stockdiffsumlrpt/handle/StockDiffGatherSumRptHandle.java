/*
 * Decides, from the report parameter, which data transforms the stock difference summary report
 * runs. setupCtx reads the parameter from the context and keeps it in a field. Both transform
 * hooks then read that field, so setupCtx must run before them.
 */
package kd.fi.cal.report.newreport.stockdiffsumlrpt.handle;

import java.util.List;
import java.util.Set;

import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.fi.cal.report.newreport.stockdiffsumlrpt.StockDiffGatherSumReportParam;
import kd.fi.cal.report.newreport.stockdiffsumlrpt.dataxtransform.CalBalUnDetailMaxDataxTransform;
import kd.fi.cal.report.newreport.stockdiffsumlrpt.dataxtransform.DiffGroupByPeriodDataXTransform;
import kd.fi.cal.report.newreport.stockdiffsumlrpt.dataxtransform.DiffOnlyShowSumRowDataTransform;
import kd.fi.cal.report.newreport.stockdiffsumlrpt.dataxtransform.DiffOrderSumKeyEmptyDataxTransform;
import kd.fi.cal.report.newreport.stockdiffsumlrpt.dataxtransform.UpdateBeginInOutEndPriceDataxTransform;

/**
 * Report data handle of the stock difference summary report: fills the periods without movement
 * from the balances, sums them, adds the prices and applies the display options.
 */
public class StockDiffGatherSumRptHandle implements IReportDataHandle {
    private StockDiffGatherSumReportParam rptParam;

    @Override
    public void setupCtx(ReportDataCtx ctx) {
        // Parameters are stored in the context under a class-name key. The cast throws
        // ClassCastException if a different type was stored there.
        this.rptParam = (StockDiffGatherSumReportParam) ctx.getParam(StockDiffGatherSumReportParam.class.getName());
    }

    @Override
    public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        // 补齐无收发期间并汇总
        transCollector.add(new CalBalUnDetailMaxDataxTransform(this.rptParam, ctx));
        // 期初、收入、发出、期末单价
        transCollector.add(new UpdateBeginInOutEndPriceDataxTransform());
    }

    @Override
    public void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {
        // 无汇总字段时过滤并排序
        Set<String> sumKeyCols = ctx.getSumKeyCols();
        // A null set and an empty set are treated alike: both mean no summary columns were chosen.
        if (sumKeyCols == null || sumKeyCols.isEmpty()) {
            transCollector.add(new DiffOrderSumKeyEmptyDataxTransform(this.rptParam, ctx));
        }
        // 仅显示合计行；linetype在按期间汇总后不再有
        if (rptParam.isOnlyShowSumRow()) {
            // This filter is added ahead of the period grouping on purpose, because the grouping
            // removes the line type column that the filter works on.
            transCollector.add(new DiffOnlyShowSumRowDataTransform());
        }
        // 按期间汇总
        if (rptParam.isGroupByPeriod()) {
            transCollector.add(new DiffGroupByPeriodDataXTransform(ctx, this.rptParam));
        }
    }
}
