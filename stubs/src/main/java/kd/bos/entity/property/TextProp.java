// Stand-in for the platform class kd.bos.entity.property.TextProp: a text field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class TextProp extends DynamicProperty {
    private static final long serialVersionUID = 1L;

    public TextProp() {
        super(null, String.class);
    }

    // Designer settings with no effect on stored or queried data here.
    public void setFilterControlType(String type) {
    }

    public void setPrivacyType(long type) {
    }

    public void setSysField(boolean sysField) {
    }
}
