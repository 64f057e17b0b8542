// Stand-in for the platform class kd.bplat.scmc.report.conf.ReportConf (its name is not seen in the code; ReportDataCtx.getReportConf returns it): source blocks, big-table columns and report columns of one report.
package kd.bplat.scmc.report.conf;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.report.AbstractReportColumn;

public class ReportConf {

    private List<SrcBlockConf> srcBlockConf = new ArrayList<>();

    private List<BigTableColConf> bigTableColConf = new ArrayList<>();

    private List<AbstractReportColumn> columns = new ArrayList<>();

    public List<SrcBlockConf> getSrcBlockConf() {
        return srcBlockConf;
    }

    public void setSrcBlockConf(List<SrcBlockConf> srcBlockConf) {
        this.srcBlockConf = srcBlockConf;
    }

    /**
     * The report columns in their display order; every block is read into this order.
     */
    public List<BigTableColConf> getBigTableColConf() {
        return bigTableColConf;
    }

    public void setBigTableColConf(List<BigTableColConf> bigTableColConf) {
        this.bigTableColConf = bigTableColConf;
    }

    /**
     * The columns shown; after a run, the list that the handle's buildShowColumn returned.
     */
    public List<AbstractReportColumn> getColumns() {
        return columns;
    }

    public void setColumns(List<AbstractReportColumn> columns) {
        this.columns = columns;
    }
}
