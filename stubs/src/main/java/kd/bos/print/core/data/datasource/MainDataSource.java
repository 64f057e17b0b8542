// Stand-in for the platform class kd.bos.print.core.data.datasource.MainDataSource: the main data source of a print
// template.
package kd.bos.print.core.data.datasource;

public class MainDataSource extends PrtDataSource {
    public MainDataSource(String dsName, String pageId) {
        super(dsName, pageId);
    }
}
