// Stand-in for the platform class kd.bos.print.core.data.datasource.PrtDataSource: a data source of a print
// template: its name and the page id of the view it prints from.
package kd.bos.print.core.data.datasource;

public class PrtDataSource {
    private final String dsName;
    private final String pageId;

    public PrtDataSource(String dsName, String pageId) {
        this.dsName = dsName;
        this.pageId = pageId;
    }

    public String getDsName() {
        return dsName;
    }

    public String getPageId() {
        return pageId;
    }
}
