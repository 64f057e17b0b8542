// Stand-in for the platform class kd.bos.servicehelper.operation.OperationServiceHelper: save, submit, audit, unaudit and delete on the store.
package kd.bos.servicehelper.operation;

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
 * that is missing or cannot take the step is reported and left as it was. The stand-in runs no operation plug-ins, so
 * any other operation key (for instance the balance framework's) succeeds with no effect.
 */
public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entity, Object[] data, OperateOption option) {
        OperationResult result = new OperationResult();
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
