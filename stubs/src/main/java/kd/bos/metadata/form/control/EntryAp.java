// Stand-in for the platform class kd.bos.metadata.form.control.EntryAp: the appearance of an entry grid and its
// columns; builds the runtime grid and the column definitions sent to the client.
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.EntryGrid;
import kd.bos.metadata.form.ControlAp;

public class EntryAp extends ControlAp<EntryAp> {
    private static final long serialVersionUID = 1L;
    private final List<ControlAp<?>> items = new ArrayList<>();
    private boolean showSeq;

    public List<ControlAp<?>> getItems() {
        return items;
    }

    public boolean isShowSeq() {
        return showSeq;
    }

    public void setShowSeq(boolean showSeq) {
        this.showSeq = showSeq;
    }

    @Override
    public EntryGrid buildRuntimeControl() {
        EntryGrid grid = new EntryGrid();
        grid.setKey(getKey());
        grid.setEntryKey(getKey());
        for (ControlAp<?> item : items) {
            grid.getItems().add(item.buildRuntimeControl());
        }
        return grid;
    }

    /** The grid as sent to the client: its key and its columns (key and caption of each). */
    public Map<String, Object> createControl() {
        List<Map<String, Object>> columns = new ArrayList<>();
        for (ControlAp<?> item : items) {
            Map<String, Object> column = new HashMap<>();
            column.put("key", item.getKey());
            column.put("caption", item instanceof FieldAp && ((FieldAp) item).getName() != null
                    ? ((FieldAp) item).getName().toString() : item.getKey());
            columns.add(column);
        }
        Map<String, Object> control = new HashMap<>();
        control.put("key", getKey());
        control.put("showSeq", showSeq);
        control.put("columns", columns);
        return control;
    }
}
