// Stand-in for the platform class kd.bos.entity.property.ComboProp: a field whose value is one of a list of codes.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ComboProp extends DynamicProperty {
    private static final long serialVersionUID = 1L;

    public ComboProp() {
        super(null, String.class);
    }
}
