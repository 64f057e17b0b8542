// Stand-in for the platform class kd.bos.form.control.EntryGrid: the grid of an entry; keeps its selected rows,
// column properties and hyperlink listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends AbstractGrid {
    private String entryKey;
    private final List<HyperLinkClickListener> hyperLinkClickListeners = new ArrayList<>();
    private final Map<String, Object> columnProperties = new HashMap<>();

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkClickListeners.add(listener);
    }

    public List<HyperLinkClickListener> getHyperLinkClickListeners() {
        return hyperLinkClickListeners;
    }

    public List<Control> getControls() {
        return getItems();
    }

    public int[] getSelectRows() {
        return getEntryState().getSelectedRows();
    }

    /** Stand-in: the rows a user selects in the grid. */
    public void selectRows(int... rows) {
        getEntryState().setSelectedRows(rows);
    }

    public void setColumnProperty(String columnKey, String property, Object value) {
        columnProperties.put(columnKey + "." + property, value);
    }

    /** Stand-in: a column property as last set. */
    public Object getColumnProperty(String columnKey, String property) {
        return columnProperties.get(columnKey + "." + property);
    }
}
