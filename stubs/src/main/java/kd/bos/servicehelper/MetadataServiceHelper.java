// Stand-in for the platform class kd.bos.servicehelper.MetadataServiceHelper: the types of the in-memory entity store.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.impl.EntityStore;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String entityNumber) {
        return EntityStore.type(entityNumber);
    }
}
