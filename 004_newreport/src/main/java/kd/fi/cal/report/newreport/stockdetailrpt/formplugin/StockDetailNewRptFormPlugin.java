/*
 * Before each report query, puts a new, empty StockDetailRptParam into the query's custom
 * parameters. This way no query starts with filters left from an earlier one.
 */
package kd.fi.cal.report.newreport.stockdetailrpt.formplugin;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailRptParam;

/**
 * 存货明细表的表单插件。其类名是报表查询参数中存放StockDetailRptParam的键。
 */
public class StockDetailNewRptFormPlugin extends AbstractReportFormPlugin {

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        // 查询前放入存货明细表参数，查询插件据表头过滤条件填写余额表的过滤条件
        queryParam.getCustomParam().put(StockDetailNewRptFormPlugin.class.getName(), new StockDetailRptParam());
    }
}
