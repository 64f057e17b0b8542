/*
 * Report query plugin for the stock estimate report; its only override, export, returns null
 * instead of building a data set.
 */
package kd.fi.cal.report.newreport.estimatedtlrpt.queryplugin;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportQueryParam;
import kd.bplat.scmc.report.core.tpl.AbstractReportQuery;

public class StockEstimateQueryPlugin extends AbstractReportQuery {


    @Override
    public DataSet export(ReportQueryParam queryParam, Object selectedObj) {
        return null;
    }
}
