// Stand-in for the platform class kd.bplat.scmc.report.util.ReportUtil: picks big-table columns of a report configuration.
package kd.bplat.scmc.report.util;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;

import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.conf.ReportConf;

public class ReportUtil {

    /**
     * Returns a new set of the names of the configured columns that the filter accepts, in
     * configuration order.
     */
    public static Set<String> filterBigtableCols(ReportConf reportConf, Predicate<BigTableColConf> filter) {
        Set<String> cols = new LinkedHashSet<>();
        for (BigTableColConf colConf : reportConf.getBigTableColConf()) {
            if (filter.test(colConf)) {
                cols.add(colConf.getCol());
            }
        }
        return cols;
    }
}
