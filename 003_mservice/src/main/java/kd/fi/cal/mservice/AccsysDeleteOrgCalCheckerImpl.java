/*
 * Blocks removing an organisation from a cost accounting system while cost accounts still refer to
 * that pair. checkOrgDelete queries cal_bd_costaccount by accsysId and orgId and collects the
 * account names. It returns a localized message listing them comma-separated, or an empty string
 * when none match.
 */
package kd.fi.cal.mservice;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.mservice.api.AccsysDeleteOrgCalChecker;

/**
 * @description 成本核算体系删除该组织前置校验
 *
 */
public class AccsysDeleteOrgCalCheckerImpl implements AccsysDeleteOrgCalChecker {
    @Override
    public String checkOrgDelete(Long accsysId, Long orgId) {
        String result = "";
        QFilter costAccountFilter = new QFilter("calsystem", "=", accsysId);
        costAccountFilter.and("calorg", "=", orgId);
        DynamicObjectCollection costAccounts = QueryServiceHelper.query("cal_bd_costaccount", "id,name", costAccountFilter.toArray());
        Set<String> names = new HashSet<>(16);
        for (DynamicObject info : costAccounts) {
            names.add(info.getString("name"));
        }
        // The HashSet drops duplicate names, and their order in the message is not fixed.
        if (!names.isEmpty()) {
            result = String.format(ResManager.loadKDString("“财务云>存货核算>成本账簿”存在业务数据“%1$s”，不允许删除该组织。", "AccsysDeleteOrgCalCheckerImpl_1", "fi-cal-mservice", new Object[0]), String.join(",", names));
        }
        return result;
    }
}
