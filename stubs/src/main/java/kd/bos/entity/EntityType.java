// Stand-in for the platform class kd.bos.entity.EntityType: an entity or entry type of the store.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
    private static final long serialVersionUID = 1L;
    private final String alias;

    public EntityType(String name, IDataEntityType parent, DataEntityPropertyCollection properties, String alias) {
        super(name, parent, properties);
        this.alias = alias;
    }

    /** The table name. */
    public String getAlias() {
        return alias;
    }
}
