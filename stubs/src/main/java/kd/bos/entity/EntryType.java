// Stand-in for the platform class kd.bos.entity.EntryType: the row type of an entry.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class EntryType extends EntityType {
    private static final long serialVersionUID = 1L;

    public EntryType(String name, IDataEntityType parent) {
        super(name, parent, new DataEntityPropertyCollection(),
                (parent instanceof EntityType ? ((EntityType) parent).getAlias() : "t") + "_" + name);
    }
}
