// Stand-in for the platform class kd.bos.form.field.ComboEdit: the edit control of a combo field; keeps its items
// and the items offered as selected.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems = new ArrayList<>();
    private List<ComboItem> selectedItems = new ArrayList<>();

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }

    public List<ComboItem> getSelectedItems() {
        return selectedItems;
    }

    public void selectedStore(List<ComboItem> items) {
        this.selectedItems = items;
    }
}
