// Stand-in for the platform class kd.bos.entity.EntityMetadataCache: the types of the in-memory entity store.
package kd.bos.entity;

import kd.bos.orm.impl.EntityStore;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityNumber) {
        return EntityStore.type(entityNumber);
    }
}
