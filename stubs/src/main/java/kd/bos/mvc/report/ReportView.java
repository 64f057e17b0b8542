// Stand-in for the platform class kd.bos.mvc.report.ReportView: the view of a report (see FormView); its report list
// model starts with the query parameter that the report was shown with, and its report plug-ins hear of each query
// before it runs.
package kd.bos.mvc.report;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class ReportView extends FormView {
    public ReportView(FormShowParameter parameter, AbstractFormPlugin... plugins) {
        super(parameter, plugins);
    }

    @Override
    protected Control createControl(String key) {
        if (!"reportlistap".equals(key)) {
            return super.createControl(key);
        }
        ReportList list = new ReportList();
        ReportQueryParam queryParam = parameter instanceof ReportShowParameter
                ? ((ReportShowParameter) parameter).getQueryParam() : null;
        list.getReportModel().setReportQueryParam(queryParam != null ? queryParam : new ReportQueryParam());
        return list;
    }

    public ReportList getReportList() {
        return getControl("reportlistap");
    }

    /** The page's hook before a query: each report plug-in's beforeQuery, in order, with the query parameter. */
    public void beforeQuery(ReportQueryParam queryParam) {
        for (AbstractFormPlugin plugin : getPlugins()) {
            if (plugin instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) plugin).beforeQuery(queryParam);
            }
        }
    }
}
