/*
 * Builds the designer Field and its FieldAp once and caches them for a single-value element;
 * subclasses supply the concrete field and property through _getField and _getProperty.
 */
package kd.fi.cal.common.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;

public abstract class FieldElement extends Element {
    private static final long serialVersionUID = 22L;

    public FieldElement(String name, String displayName) {
        super(name, displayName);
    }

    public FieldElement(String name, String displayName, String parentName) {
        super(name, displayName, parentName);
    }

    /**
     * Cached after the first call. The value of parentName at that moment decides whether an
     * EntryFieldAp or a plain FieldAp is built.
     */
    public FieldAp getFieldAp() {
        if (fieldAp == null) {
            fieldAp = _getFieldAp();
        }
        return this.fieldAp;
    }

    protected FieldAp _getFieldAp() {
        FieldAp fieldAp = null;
        if (this.parentName != null) {
            fieldAp = new EntryFieldAp();
        } else {
            fieldAp = new FieldAp();
        }
        fieldAp.setQuickAddNew(false);
        fieldAp.setId(this.name);
        fieldAp.setKey(this.name);
        fieldAp.setName(new LocaleString(this.displayName));
        fieldAp.setFireUpdEvt(true);
        // Shares the cached field, so the field and its FieldAp refer to the same object.
        Field field = getField();
        fieldAp.setField(field);
        return fieldAp;
    }


    public Field getField() {
        if (this.field == null) {
            this.field = _getField();
        }
        return field;
    }

    /**
     * Not cached: unless setProperty supplied a property, each call builds a new one.
     */
    public DynamicProperty getProperty() {
        if (property != null) {
            return property;
        }
        return _getProperty();
    }

    protected abstract Field _getField();

    protected abstract DynamicProperty _getProperty();
}
