// Stand-in for the platform class kd.bos.entity.property.ComboProp: a field whose value is one of a list of codes.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends DynamicProperty {
    private static final long serialVersionUID = 1L;

    /** The field's codes with their display names; none unless the field's metadata gives them. */
    private final List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp() {
        super(null, String.class);
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }
}
