// Stand-in for the platform class kd.bos.algo.RowMeta: the ordered columns of a data set; names are case-insensitive.
package kd.bos.algo;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class RowMeta implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Field[] fields;
    private transient Map<String, Integer> indexes;

    public RowMeta(Field[] fields) {
        this.fields = fields;
    }

    public int getFieldCount() {
        return fields.length;
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public Field getField(int index) {
        return fields[index];
    }

    public Field getField(String name) {
        return fields[getFieldIndex(name, true)];
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    public DataType getDataType(int index) {
        return fields[index].getDataType();
    }

    /** The index of the first column of that name, or -1. */
    public int getFieldIndex(String name) {
        return getFieldIndex(name, false);
    }

    public int getFieldIndex(String name, boolean failIfMissing) {
        if (indexes == null) {
            Map<String, Integer> map = new HashMap<>();
            for (int i = fields.length - 1; i >= 0; i--) {
                map.put(fields[i].getName().toLowerCase(), i);
            }
            indexes = map;
        }
        Integer i = name == null ? null : indexes.get(name.trim().toLowerCase());
        if (i == null && failIfMissing) {
            throw new IllegalArgumentException("Field not found: " + name + " in " + Arrays.toString(getFieldNames()));
        }
        return i == null ? -1 : i;
    }

    @Override
    public String toString() {
        return Arrays.toString(fields);
    }
}
