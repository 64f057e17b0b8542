// Stand-in for the platform type of DynamicObject.getDataEntityType(): a named type whose properties grow as values are set.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * Holds a type's name, parent and property list; registering a property replaces any existing one
 * of the same name, matched case-insensitively, and makes this type its parent.
 */
public class DynamicObjectType implements IDataEntityType, Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final IDataEntityType parent;
    private final DataEntityPropertyCollection properties;

    public DynamicObjectType(String name) {
        this(name, null, new DataEntityPropertyCollection());
    }

    protected DynamicObjectType(String name, IDataEntityType parent, DataEntityPropertyCollection properties) {
        this.name = name;
        this.parent = parent;
        this.properties = properties;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public IDataEntityProperty getProperty(String name) {
        return properties.get(name);
    }

    /** Adds the property, or replaces the one of the same name. */
    public void registerSimpleProperty(DynamicProperty property) {
        IDataEntityProperty old = properties.get(property.getName());
        if (old != null) {
            properties.set(properties.indexOf(old), property);
        } else {
            properties.add(property);
        }
        property.setParent(this);
    }

    public void registerComplexProperty(DynamicProperty property) {
        registerSimpleProperty(property);
    }
}
