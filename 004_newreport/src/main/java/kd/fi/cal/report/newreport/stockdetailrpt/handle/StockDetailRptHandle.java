package kd.fi.cal.report.newreport.stockdetailrpt.handle;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailRptParam;
import kd.fi.cal.report.newreport.stockdetailrpt.formplugin.StockDetailNewRptFormPlugin;
import kd.fi.cal.report.newreport.stockdetailrpt.mapfunction.FinalDataOrderMapFunc;
import kd.fi.cal.report.newreport.stockdetailrpt.reducefunction.FinalDataPriceMapFunc;

/**
 * Report data handle of the stock detail report: the balance block is filtered by the balance filters that the
 * query plug-in made of the head filters; the united rows get their unit prices and line types, and the result
 * rows are put into the report's column order.
 */
public class StockDetailRptHandle implements IReportDataHandle {
    private StockDetailRptParam rptParam;
    // 汇总行的业务对象：合计行、期间汇总行（期初、期末等）
    private static final Set<String> color = new HashSet<>(Arrays.asList("total", "period_all_detail"));

    @Override
    public void setupCtx(ReportDataCtx ctx) {
        // StockDetailRptQuery reads the parameter under the form plug-in's class name, so it is read the same way.
        this.rptParam = (StockDetailRptParam) ctx.getParam(StockDetailNewRptFormPlugin.class.getName());
    }

    @Override
    public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {
        for (SrcBlockConf blockConf : blockCollector) {
            if ("cal_balance".equals(blockConf.getSrcEntity())) {
                // 余额表的过滤条件
                QFilter balanceFs = blockConf.getDataFs();
                for (QFilter valueFilter : this.rptParam.getValueFilter()) {
                    balanceFs = balanceFs == null ? valueFilter : balanceFs.and(valueFilter);
                }
                blockConf.setDataFs(balanceFs);
            }
        }
    }

    @Override
    public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        // 单价及行类型处理
        transCollector.add(srcData -> srcData.map(new FinalDataPriceMapFunc(srcData.getRowMeta(), color)));
    }

    @Override
    public void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {
        // 按报表列顺序输出
        transCollector.add(srcData -> srcData.map(new FinalDataOrderMapFunc(srcData.getRowMeta())));
    }
}
