// Part of the platform stand-in: gives the store the raw values of a record (no conversion, no navigation).
package kd.bos.dataentity.entity;

import java.util.Map;

public final class DynamicObjects {
    private DynamicObjects() {
    }

    public static Map<String, Object> values(DynamicObject o) {
        return o.values;
    }

    /** The raw value of a property (case-insensitive), without dotted or "_id" handling. */
    public static Object raw(DynamicObject o, String name) {
        String k = o.keyOf(name);
        return k == null ? null : o.values.get(k);
    }
}
