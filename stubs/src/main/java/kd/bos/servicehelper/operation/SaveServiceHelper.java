// Stand-in for the platform class kd.bos.servicehelper.operation.SaveServiceHelper: saves records into the in-memory entity store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.EntityStore;

public class SaveServiceHelper {
    /** Saves each record with its entries; new headers and entry rows get ids. Returns the same records. */
    public static Object[] save(DynamicObject[] records) {
        for (DynamicObject o : records) {
            EntityStore.save(o);
        }
        return records;
    }
}
