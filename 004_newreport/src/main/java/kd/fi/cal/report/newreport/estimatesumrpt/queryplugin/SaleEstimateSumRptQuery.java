/*
 * Report query plugin for the sale estimate summary, built on the shared report template base. Its
 * export override returns a null data set.
 */
package kd.fi.cal.report.newreport.estimatesumrpt.queryplugin;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportQueryParam;
import kd.bplat.scmc.report.core.tpl.AbstractReportQuery;

public class SaleEstimateSumRptQuery extends AbstractReportQuery {


    @Override
    public DataSet export(ReportQueryParam queryParam, Object selectedObj) {
        return null;
    }
}
