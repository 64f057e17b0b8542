// Stand-in for the platform class kd.bos.report.plugin.AbstractReportFormPlugin: the base of report page plug-ins.
// The report page calls beforeQuery with the query parameter before each query; the hook does nothing here.
package kd.bos.report.plugin;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractReportFormPlugin extends AbstractFormPlugin {

    public void beforeQuery(ReportQueryParam queryParam) {
    }
}
