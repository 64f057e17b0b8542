// Stand-in for the platform class kd.bos.servicehelper.org.OrgUnitServiceHelper: org functions (which are also the
// org view types, e.g. "10" accounting, "05" inventory) and org delegations, as a run sets them with the
// stand-in-only setOrgFunctions and setToOrgs.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class OrgUnitServiceHelper {

    private static final Map<Long, Set<String>> FUNCTIONS = new TreeMap<>();
    private static final Map<String, List<Long>> TO_ORGS = new HashMap<>();

    /** Stand-in only: the functions of an org, replacing those set before. */
    public static synchronized void setOrgFunctions(long orgId, String... functions) {
        FUNCTIONS.put(orgId, new HashSet<>(Arrays.asList(functions)));
    }

    /** Stand-in only: the orgs of view toViewType that the org of view fromViewType delegates to. */
    public static synchronized void setToOrgs(String fromViewType, String toViewType, long orgId, Long... toOrgIds) {
        TO_ORGS.put(fromViewType + "|" + toViewType + "|" + orgId, new ArrayList<>(Arrays.asList(toOrgIds)));
    }

    public static synchronized boolean checkOrgFunction(Long orgId, String function) {
        Set<String> functions = FUNCTIONS.get(orgId);
        return functions != null && functions.contains(function);
    }

    /** The orgs in the view, in id order. */
    public static synchronized List<Long> getAllOrg(String viewType) {
        List<Long> orgIds = new ArrayList<>();
        FUNCTIONS.forEach((orgId, functions) -> {
            if (functions.contains(viewType)) {
                orgIds.add(orgId);
            }
        });
        return orgIds;
    }

    /** Empty when the org delegates to none. */
    public static synchronized List<Long> getToOrgs(String fromViewType, String toViewType, Long orgId) {
        return new ArrayList<>(TO_ORGS.getOrDefault(fromViewType + "|" + toViewType + "|" + orgId, new ArrayList<>()));
    }
}
