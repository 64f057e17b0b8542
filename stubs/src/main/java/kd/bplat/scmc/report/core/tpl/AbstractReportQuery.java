// Stand-in for the platform class kd.bplat.scmc.report.core.tpl.AbstractReportQuery: a report's query plug-in; it holds the query parameter that the run gives it.
package kd.bplat.scmc.report.core.tpl;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportQueryParam;

public abstract class AbstractReportQuery {

    private ReportQueryParam queryParam;

    /**
     * The query parameter of the report, with the custom parameters that carry the report's
     * parameter object. A plug-in may adjust it; the run builds its ReportDataCtx from the result.
     */
    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    /**
     * Stand-in only: the run sets the query parameter, as the report page would.
     */
    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }

    /**
     * The platform's own export is not part of the stand-in: it builds no export data set, and the
     * project's query plug-ins override it.
     */
    public DataSet export(ReportQueryParam queryParam, Object selectedObj) {
        return null;
    }
}
