// Stand-in for the platform class kd.bos.mvc.report.ReportListModel: the rows a report list shows and the query
// parameter they were queried with. A run puts the rows that the report computed.
package kd.bos.mvc.report;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.ReportQueryParam;

public class ReportListModel {
    private ReportQueryParam reportQueryParam;
    private DynamicObjectCollection rows = new DynamicObjectCollection();

    public ReportQueryParam getReportQueryParam() {
        return reportQueryParam;
    }

    public void setReportQueryParam(ReportQueryParam reportQueryParam) {
        this.reportQueryParam = reportQueryParam;
    }

    /** Stand-in: the rows of the report. */
    public void setRowData(DynamicObjectCollection rows) {
        this.rows = rows;
    }

    public int getRowCount() {
        return rows.size();
    }

    /** The rows from start, at most count of them. */
    public DynamicObjectCollection getRowData(int start, int count) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (int i = start; i < rows.size() && i < start + count; i++) {
            result.add(rows.get(i));
        }
        return result;
    }
}
