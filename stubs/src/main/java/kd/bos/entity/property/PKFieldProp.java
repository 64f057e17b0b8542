// Stand-in for the platform class kd.bos.entity.property.PKFieldProp: an id field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class PKFieldProp extends DynamicProperty {
    private static final long serialVersionUID = 1L;

    public PKFieldProp(Class<?> propertyType) {
        super(null, propertyType);
    }
}
