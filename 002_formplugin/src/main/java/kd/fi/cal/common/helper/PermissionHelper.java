/*
 * Checks costing permissions per organization: one check for a single org, and a scan of every
 * accounting-view org for the orgs a user may use.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 核算组织权限帮助类
 */
public class PermissionHelper {

    /**
     * 存货核算应用
     */
    private static final String CAL_APP_ID = "/KIUHEXROK3D";

    /**
     * 校验用户在组织下是否有实体的某个权限项
     */
    public static boolean orgPermVerify(Long userId, String entity, String permItemId, Long orgId) {
        // Checks the org dimension under the costing app id; any positive result counts as
        // granted, and zero or below counts as denied.
        return PermissionServiceHelper.checkPermission(userId, "DIM_ORG", orgId, CAL_APP_ID, entity, permItemId) > 0;
    }

    /**
     * 获取用户有权限的核算组织：核算视图下的组织中，用户有该实体权限项的组织，按组织id排列
     */
    public static List<Long> getUserPermOrgs(Long userId, String entity, String permItemId) {
        List<Long> permOrgs = new ArrayList<>(16);
        // Makes one permission call per accounting-view org, so the cost grows with the org count,
        // and the result keeps the order that getAllOrg returns.
        for (Long orgId : OrgUnitServiceHelper.getAllOrg(OrgViewTypeEnum.IS_ACCOUNTING.getViewType())) {
            if (orgPermVerify(userId, entity, permItemId, orgId)) {
                permOrgs.add(orgId);
            }
        }
        return permOrgs;
    }
}
