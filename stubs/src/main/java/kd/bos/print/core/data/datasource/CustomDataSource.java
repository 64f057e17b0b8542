// Stand-in for the platform class kd.bos.print.core.data.datasource.CustomDataSource: a custom data source of a
// print template, filled by the print plug-in; it names the fields the template prints.
package kd.bos.print.core.data.datasource;

import java.util.List;

public class CustomDataSource extends PrtDataSource {
    private final List<String> queryField;

    public CustomDataSource(String dsName, String pageId, List<String> queryField) {
        super(dsName, pageId);
        this.queryField = queryField;
    }

    public List<String> getQueryField() {
        return queryField;
    }
}
