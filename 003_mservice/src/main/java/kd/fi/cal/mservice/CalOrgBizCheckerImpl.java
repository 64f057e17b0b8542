/*
 * Reports whether an org still has cost-account records, as a check before its accounting role is
 * cleared. It queries cal_bd_costaccount for rows whose calorg equals the org id. It returns a
 * localized message that lists their distinct non-empty names, or an empty string when there are
 * none.
 */
package kd.fi.cal.mservice;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.org.api.IOrgBizChecker;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.mservice.api.CalOrgBizChecker;

public class CalOrgBizCheckerImpl implements CalOrgBizChecker, IOrgBizChecker {

    @Override
    public String checkBizClear(long orgId) {
        String result = "";
        QFilter q = new QFilter("calorg", "=", orgId);
        DataSet costAccount = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_bd_costaccount", "id,name", q.toArray(), null);
        // The set drops duplicate names and joins them in no fixed order.
        Set<String> costAccountNames = new HashSet<>();
        for (Row row : costAccount) {
            String name = row.getString("name");
            // Rows with empty names are skipped, so if every name is empty the result is empty
            // even though rows exist.
            if (StringUtils.isNotEmpty(name)) {
                costAccountNames.add(name);
            }
        }
        if (!costAccountNames.isEmpty()) {
            result = String.format(ResManager.loadKDString("该组织在“财务云>存货核算>基础资料>成本账簿”下存在业务数据“%1$s”，无法取消核算职能。", "CalOrgBizChecker_1", "fi-cal-mservice", new Object[0]), String.join(",", costAccountNames));

        }
        return result;
    }
}
