// Stand-in for the platform class kd.bplat.scmc.report.core.ReportDataCtx: the state of one report run — its configuration, query parameter, fixed filters, key columns and the job session that its data sets come from.
package kd.bplat.scmc.report.core;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algox.AlgoX;
import kd.bos.algox.JobSession;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.conf.ReportConf;

public class ReportDataCtx {

    private final ReportConf reportConf;

    private final ReportQueryParam queryParam;

    private List<QFilter> fixedFs;

    private Set<String> showKeyCols = new LinkedHashSet<>();

    private Set<String> sumKeyCols;

    private Set<String> sumKeyCols4Count;

    private List<Set<String>> groupPlans;

    private JobSession currentJob;

    /**
     * Stand-in only: a run builds the context from the report configuration and the query
     * parameter, whose custom parameters carry the report's parameter objects.
     */
    public ReportDataCtx(ReportConf reportConf, ReportQueryParam queryParam) {
        this.reportConf = reportConf;
        this.queryParam = queryParam;
    }

    public ReportConf getReportConf() {
        return reportConf;
    }

    /**
     * The custom parameter stored under the key, usually a parameter class name; null when there
     * is none.
     */
    public Object getParam(String key) {
        Map<String, Object> customParam = queryParam == null ? null : queryParam.getCustomParam();
        return customParam == null ? null : customParam.get(key);
    }

    /**
     * Filters applied to every block's source entity; null until set.
     */
    public List<QFilter> getFixedFs() {
        return fixedFs;
    }

    public void setFixedFs(List<QFilter> fixedFs) {
        this.fixedFs = fixedFs;
    }

    public Set<String> getShowKeyCols() {
        return showKeyCols;
    }

    /**
     * Stand-in only: the run sets the key columns the report shows.
     */
    public void setShowKeyCols(Set<String> showKeyCols) {
        this.showKeyCols = showKeyCols;
    }

    public Set<String> getSumKeyCols() {
        return sumKeyCols;
    }

    public void setSumKeyCols(Set<String> sumKeyCols) {
        this.sumKeyCols = sumKeyCols;
    }

    public void setSumKeyCols4Count(Set<String> sumKeyCols4Count) {
        this.sumKeyCols4Count = sumKeyCols4Count;
    }

    /**
     * The column sets of the total rows that the framework's grouping adds, one set a plan; null when there are none.
     */
    public List<Set<String>> getGroupPlans() {
        return groupPlans;
    }

    public void setGroupPlans(List<Set<String>> groupPlans) {
        this.groupPlans = groupPlans;
    }

    /**
     * The one job session of the run; every data set of the report comes from it, so they can be
     * joined and united.
     */
    public JobSession getCurrentJob() {
        if (currentJob == null) {
            currentJob = AlgoX.createSession(ReportDataCtx.class.getName());
        }
        return currentJob;
    }
}
