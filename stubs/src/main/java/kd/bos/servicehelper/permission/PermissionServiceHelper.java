// Stand-in for the platform class kd.bos.servicehelper.permission.PermissionServiceHelper: answers from the grants
// that a run sets with the stand-in-only grant (none by default).
package kd.bos.servicehelper.permission;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class PermissionServiceHelper {

    private static final Set<String> GRANTS = Collections.synchronizedSet(new HashSet<>());

    /** Stand-in only: lets the user use the permission item of the entity in the org. */
    public static void grant(long userId, long orgId, String entityNum, String permItemId) {
        GRANTS.add(userId + "|" + orgId + "|" + entityNum + "|" + permItemId);
    }

    /** 1 when granted, 0 when not. */
    public static int checkPermission(Long userId, String dimType, Long orgId, String appId, String entityNum,
            String permItemId) {
        return GRANTS.contains(userId + "|" + orgId + "|" + entityNum + "|" + permItemId) ? 1 : 0;
    }
}
