package kd.fi.cal.common.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 核算组织相关查询：核算组织委托的库存组织、用户默认核算组织、核算组织的成本账簿
 */
public class OrgHelper {

    //库存职能
    private static final String INVENTORY_ORG_FUNC = "05";

    //成本核算应用
    private static final String CAL_APP_ID = "/KIUHEXROK3D";

    //查看权限项
    private static final String VIEW_PERM_ITEM = "47150e89000000ac";

    /**
     * 核算组织核算的库存组织（组织委托关系中核算组织委托的库存组织），无委托时为空列表
     */
    public static List<Long> getStorageOrgUnitByCalOrg(Long calOrgId) {
        return OrgUnitServiceHelper.getToOrgs(OrgViewTypeEnum.IS_ACCOUNTING.getViewType(), INVENTORY_ORG_FUNC, calOrgId);
    }

    /**
     * The login org when the user may view the entity there, otherwise null.
     */
    public static Long getCalOrgByUserOrg(Long userId, Long orgId, String entity) {
        if (userId == null || orgId == null) {
            return null;
        }
        int permission = PermissionServiceHelper.checkPermission(userId, "DIM_ORG", orgId, CAL_APP_ID, entity, VIEW_PERM_ITEM);
        return permission > 0 ? orgId : null;
    }

    /**
     * The enabled cost account of the org flagged as main account, else its first enabled one, with
     * id, calpolicy and calsystem. Null when the org has none.
     */
    public static DynamicObject getCostAccountByCalOrg(Long calOrgId) {
        if (calOrgId == null) {
            return null;
        }
        QFilter filter = new QFilter("calorg", "=", calOrgId).and("enable", "=", '1');
        DynamicObjectCollection costAccounts = QueryServiceHelper.query("cal_bd_costaccount",
                "id,calpolicy,calsystem,ismainaccount", filter.toArray());
        if (costAccounts == null || costAccounts.isEmpty()) {
            return null;
        }
        for (DynamicObject costAccount : costAccounts) {
            if (costAccount.getBoolean("ismainaccount")) {
                return costAccount;
            }
        }
        return costAccounts.get(0);
    }
}
