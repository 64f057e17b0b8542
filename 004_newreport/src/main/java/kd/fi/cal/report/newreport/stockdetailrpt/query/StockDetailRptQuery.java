/*
 * Builds the report query parameters from the base query, derives balance filters from its head
 * filters, stores them on the custom stock detail parameter, and returns the same query parameter
 * object.
 */
package kd.fi.cal.report.newreport.stockdetailrpt.query;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.core.tpl.AbstractReportQuery;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailRptParam;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailUtils;
import kd.fi.cal.report.newreport.stockdetailrpt.formplugin.StockDetailNewRptFormPlugin;

public class StockDetailRptQuery extends AbstractReportQuery {
    @Override
    public ReportQueryParam getQueryParam() {
        ReportQueryParam reportQueryParam = super.getQueryParam();
        // Expects a StockDetailRptParam stored in the custom params under the form plugin class
        // name; any other type fails the cast, and setValueFilter below needs it non-null.
        StockDetailRptParam stockDetailRptParam = (StockDetailRptParam) reportQueryParam.getCustomParam().get(StockDetailNewRptFormPlugin.class.getName());;

        List<QFilter> headFilters = reportQueryParam.getFilter().getHeadFilters();
        List<QFilter> balanceHeadFilters = StockDetailUtils.getBalanceHeadFilters(headFilters);
        stockDetailRptParam.setValueFilter(balanceHeadFilters);
        return reportQueryParam;
    }

    @Override
    public DataSet export(ReportQueryParam queryParam, Object selectedObj) {
         return null;
    }
}
