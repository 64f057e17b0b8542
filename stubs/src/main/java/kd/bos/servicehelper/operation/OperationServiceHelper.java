// Stand-in for the platform class kd.bos.servicehelper.operation.OperationServiceHelper: save, submit, audit, unaudit and delete on the store.
package kd.bos.servicehelper.operation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.impl.EntityStore;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * Bill status (billstatus, else status): save stores the record (a new one as A), submit sets B, audit sets C (and
 * auditor/auditdate where the entity has them), unaudit sets A, delete removes a record that is not audited. A record
 * that is missing or cannot take the step is reported and left as it was. The stand-in runs no operation plug-ins but
 * the one that a run sets, so any other operation key (for instance the balance framework's) succeeds with no effect.
 */
public class OperationServiceHelper {
    private static final Map<String, BiFunction<Object[], OperateOption, List<String>>> PLUGINS = new HashMap<>();

    /**
     * Stand-in only: the run acts as the operation's own plug-in for that key and entity (null removes it). It is given
     * the records and the option before the status change, may set option variables and returns its errors (null: none);
     * with errors the records are left as they were.
     */
    public static void setPlugin(String operationKey, String entity, BiFunction<Object[], OperateOption, List<String>> plugin) {
        PLUGINS.put(operationKey + "@" + entity, plugin);
    }

    public static OperationResult executeOperate(String operationKey, String entity, Object[] data, OperateOption option) {
        OperationResult result = new OperationResult();
        BiFunction<Object[], OperateOption, List<String>> plugin = PLUGINS.get(operationKey + "@" + entity);
        List<String> errors = plugin == null ? null : plugin.apply(data, option);
        if (errors != null && !errors.isEmpty()) {
            errors.forEach(error -> result.getAllErrorOrValidateInfo().add(new OperateInfo(error)));
            return result;
        }
        for (Object item : data) {
            String error = operate(operationKey, entity, item);
            if (error != null) {
                result.getAllErrorOrValidateInfo().add(new OperateInfo(error));
            }
        }
        return result;
    }

    private static String operate(String op, String entity, Object item) {
        DynamicObject given = item instanceof DynamicObject ? (DynamicObject) item : null;
        if ("save".equals(op) && given != null) {
            String field = statusField(given);
            if (given.get(field) == null) {
                given.set(field, "A");
            }
            EntityStore.save(given);
            return null;
        }
        String to = "submit".equals(op) ? "B" : "audit".equals(op) ? "C" : "unaudit".equals(op) ? "A" : null;
        if (to == null && !"delete".equals(op)) {
            return null;
        }
        Object pk = given != null ? given.getPkValue() : item;
        DynamicObject stored = EntityStore.get(entity, pk);
        if (stored == null) {
            return "Record " + pk + " of " + entity + " does not exist.";
        }
        String field = statusField(stored);
        if ("delete".equals(op)) {
            if ("C".equals(stored.getString(field))) {
                return "Record " + pk + " of " + entity + " is audited and cannot be deleted.";
            }
            EntityStore.delete(entity, pk);
            return null;
        }
        EntityStore.keepForRollback(entity, pk);
        for (DynamicObject o : given == null ? new DynamicObject[]{stored} : new DynamicObject[]{stored, given}) {
            o.set(field, to);
            if ("C".equals(to) && o.getDataEntityType().getProperty("auditor") != null) {
                String user = RequestContext.get().getUserId();
                o.set("auditor", user != null && user.matches("\\d+") ? (Object) Long.valueOf(user) : user);
            }
            if ("C".equals(to) && o.getDataEntityType().getProperty("auditdate") != null) {
                o.set("auditdate", TimeServiceHelper.now());
            }
        }
        return null;
    }

    private static String statusField(DynamicObject o) {
        return o.getDataEntityType().getProperty("billstatus") != null || o.getDataEntityType().getProperty("status") == null
                ? "billstatus" : "status";
    }
}
