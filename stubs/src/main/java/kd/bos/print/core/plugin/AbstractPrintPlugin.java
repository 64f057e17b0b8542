// Stand-in for the platform class kd.bos.print.core.plugin.AbstractPrintPlugin: the base of print plug-ins. The
// print engine loads each data source of a template: for the main one beforeLoadData, then afterLoadData with the
// rows loaded; for a custom one loadCustomData, whose event collects the rows. The hooks do nothing here.
package kd.bos.print.core.plugin;

import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.print.core.plugin.event.BeforeLoadDataEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;

public abstract class AbstractPrintPlugin {
    public void beforeLoadData(BeforeLoadDataEvent evt) {
    }

    public void afterLoadData(AfterLoadDataEvent evt) {
    }

    public void loadCustomData(CustomDataLoadEvent evt) {
    }
}
