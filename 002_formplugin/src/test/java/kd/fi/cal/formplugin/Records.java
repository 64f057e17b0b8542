package kd.fi.cal.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Test data of the plug-in tests: records saved into the stand-in store.
 */
public final class Records {

    private Records() {
    }

    /** Saves a new record of the entity with the given property values (name, value, ...). */
    public static DynamicObject save(String entity, Object... values) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            o.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] { o });
        return o;
    }
}
