// Stand-in for the platform class kd.bos.report.ReportList: the list control of a report, holding its list model.
package kd.bos.report;

import kd.bos.form.control.Control;
import kd.bos.mvc.report.ReportListModel;

public class ReportList extends Control {
    private final ReportListModel reportModel = new ReportListModel();

    public ReportListModel getReportModel() {
        return reportModel;
    }
}
