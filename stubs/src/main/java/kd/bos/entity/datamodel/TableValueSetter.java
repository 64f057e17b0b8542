// Stand-in for the platform class kd.bos.entity.datamodel.TableValueSetter: columns of values for rows that
// batchCreateNewEntryRow adds to an entry. A row given fewer values than there are fields leaves the rest unset.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final List<Map<Integer, Object>> values = new ArrayList<>();
    private int count;

    public TableValueSetter(String... fields) {
        for (String field : fields) {
            addField(field);
        }
    }

    public void addField(String field, Object... fieldValues) {
        fields.add(field);
        Map<Integer, Object> column = new HashMap<>();
        for (int i = 0; i < fieldValues.length; i++) {
            column.put(i, fieldValues[i]);
        }
        values.add(column);
        count = Math.max(count, fieldValues.length);
    }

    public void addRow(Object... rowValues) {
        for (int i = 0; i < rowValues.length && i < fields.size(); i++) {
            values.get(i).put(count, rowValues[i]);
        }
        count++;
    }

    public int getCount() {
        return count;
    }

    List<String> getFields() {
        return fields;
    }

    /** The values of one row by field position; a field with no value for the row is absent. */
    Map<Integer, Object> getRow(int row) {
        Map<Integer, Object> result = new HashMap<>();
        for (int i = 0; i < fields.size(); i++) {
            if (values.get(i).containsKey(row)) {
                result.put(i, values.get(i).get(row));
            }
        }
        return result;
    }
}
