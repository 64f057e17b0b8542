/*
 * Base class of the elements that describe entry columns built at runtime. Each element holds a
 * name, a display name and an optional parent entry name, plus the designer Field, the FieldAp and
 * the runtime DynamicProperty. Subclasses supply the runtime control and register their properties
 * on an EntryType.
 */
package kd.fi.cal.common.metadata;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.control.FieldAp;

public abstract class Element implements Serializable{
    private static final long serialVersionUID = 22L;
    protected String name;
    /**
     * EntryElement.setItems fills this in. FieldElement chooses an EntryFieldAp over a plain
     * FieldAp when it is not null.
     */
    protected String parentName;
    protected String displayName;
    protected Field field;
    protected FieldAp fieldAp;
    protected DynamicProperty property;

    public Element(String name) {
        this.name = name;
    }

    public Element(String name, String displayName) {
        this.name = name;
        this.displayName = displayName;
    }

    public Element(String name, String displayName, String parentName) {
        this.name = name;
        this.displayName = displayName;
        this.parentName = parentName;
    }

    public Field getField() {
        return field;
    }

    public DynamicProperty getProperty() {
        return property;
    }


    public FieldAp getFieldAp(){
        return this.fieldAp;
    }

    //get control
    public abstract Control getControl(IFormView view);

    public abstract void registerEntryProp(EntryType entryType);

    public String getName() {
        return name;
    }

    public String getDisplayName(){
        return this.displayName;
    }

    public void setField(Field field) {
        this.field = field;
    }

    public void setFieldAp(FieldAp fieldAp) {
        this.fieldAp = fieldAp;
    }

    public void setProperty(DynamicProperty property) {
        this.property = property;
    }


    /**
     * Object.clone succeeds only for subclasses that also implement Cloneable.
     */
    protected Object clone()
            throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Before default serialization, a FieldElement's field features are replaced with a new
     * SerFeature unless they already are one. getField builds the field first if it does not exist
     * yet.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        if(this instanceof FieldElement){
            if(!(getField().getFeatures() instanceof SerFeature)){
                getField().setFeatures(new SerFeature());
            }
        }
        oos.defaultWriteObject();
    }

}
