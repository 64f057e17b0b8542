// Stand-in for the platform class kd.bos.servicehelper.coderule.CodeRuleServiceHelper: bill numbers from the coding
// rules that a run sets with the stand-in-only setCodeRule (prefix plus a running number per entity).
package kd.bos.servicehelper.coderule;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {

    private static final Map<String, String> PREFIXES = new HashMap<>();
    private static final Map<String, Integer> LAST_NUMBERS = new HashMap<>();

    /** Stand-in only: the entity's bills are numbered prefix1, prefix2, ... */
    public static synchronized void setCodeRule(String entityNumber, String prefix) {
        PREFIXES.put(entityNumber, prefix);
        LAST_NUMBERS.put(entityNumber, 0);
    }

    /** Null when the entity has no coding rule. */
    public static synchronized String getNumber(String entityNumber, DynamicObject bill, String orgId) {
        String prefix = PREFIXES.get(entityNumber);
        if (prefix == null) {
            return null;
        }
        int number = LAST_NUMBERS.merge(entityNumber, 1, Integer::sum);
        return prefix + number;
    }
}
