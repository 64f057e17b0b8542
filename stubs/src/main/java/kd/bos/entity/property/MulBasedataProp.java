// Stand-in for the platform class kd.bos.entity.property.MulBasedataProp: a multi-select base-data field, held as a
// collection of rows whose fbasedataid refers to a record of the base-data entity (its form control is a base-data edit).
package kd.bos.entity.property;

import kd.bos.entity.EntryType;

public class MulBasedataProp extends EntryProp {
    private static final long serialVersionUID = 1L;
    private final String baseEntityId;

    public MulBasedataProp(String name, EntryType itemType, String baseEntityId) {
        super(name, itemType);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }
}
