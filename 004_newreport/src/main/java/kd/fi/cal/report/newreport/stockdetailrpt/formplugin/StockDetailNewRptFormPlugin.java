package kd.fi.cal.report.newreport.stockdetailrpt.formplugin;

/**
 * 存货明细表的表单插件。其类名是报表查询参数中存放StockDetailRptParam的键。
 */
public class StockDetailNewRptFormPlugin {
}
