// Stand-in for the platform class kd.bos.print.core.data.DataRowSet: one row of print data, its values by field key.
package kd.bos.print.core.data;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.print.core.data.field.TextField;

public class DataRowSet {
    private final Map<String, Object> fields = new LinkedHashMap<>();

    public void add(String key, TextField field) {
        fields.put(key, field);
    }

    public Map<String, Object> getFields() {
        return fields;
    }
}
