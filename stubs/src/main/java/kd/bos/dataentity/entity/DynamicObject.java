// Stand-in for the platform class kd.bos.dataentity.entity.DynamicObject: a record that holds values by property name.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.algo.impl.Table;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.impl.EntityStore;

/**
 * A property exists once it is set (an entity's type learns it then). A key names a property; when no property has that
 * literal name (flat query rows keep names such as "entry.qty"), a dotted key walks references and an entry's first
 * row, and "x_id" reads or sets the id of reference x. Getters convert: a reference gives its id to getLong/getString,
 * a missing number gives 0, a missing flag false.
 */
public class DynamicObject implements Serializable {
    private static final long serialVersionUID = 1L;
    private final DynamicObjectType type;
    final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        return get("id");
    }

    /** The literal key that holds this property (case-insensitive), or null. */
    String keyOf(String name) {
        if (values.containsKey(name)) {
            return name;
        }
        for (String k : values.keySet()) {
            if (k.equalsIgnoreCase(name)) {
                return k;
            }
        }
        return null;
    }

    public Object get(String key) {
        String k = keyOf(key);
        if (k != null) {
            return values.get(k);
        }
        int dot = key.indexOf('.');
        if (dot > 0) {
            String head = key.substring(0, dot), rest = key.substring(dot + 1);
            Object v = get(head);
            if ("id".equalsIgnoreCase(rest) && EntityStore.isId(v)) {
                return v;
            }
            DynamicObject next = EntityStore.follow(this, head, v, rest);
            return next == null ? null : next.get(rest);
        }
        if (key.length() > 3 && key.toLowerCase().endsWith("_id")) {
            Object ref = get(key.substring(0, key.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
        }
        return null;
    }

    public void set(String key, Object value) {
        String k = keyOf(key);
        if (k == null) {
            int dot = key.indexOf('.');
            if (dot > 0) {
                String head = key.substring(0, dot);
                Object v = get(head);
                if (v instanceof DynamicObjectCollection) {
                    v = ((DynamicObjectCollection) v).isEmpty() ? null : ((DynamicObjectCollection) v).get(0);
                }
                if (v instanceof DynamicObject) {
                    ((DynamicObject) v).set(key.substring(dot + 1), value);
                    return;
                }
            } else if (key.length() > 3 && key.toLowerCase().endsWith("_id") && EntityStore.isReference(this, key.substring(0, key.length() - 3))) {
                String ref = key.substring(0, key.length() - 3);
                set(ref, EntityStore.reference(type, ref, value));
                return;
            }
            k = key;
        }
        values.put(k, EntityStore.adopt(type, k, value));
    }

    public String getString(String key) {
        Object v = get(key);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v == null ? null : v.toString();
    }

    public long getLong(String key) {
        BigDecimal n = number(get(key));
        return n == null ? 0L : n.longValue();
    }

    public int getInt(String key) {
        BigDecimal n = number(get(key));
        return n == null ? 0 : n.intValue();
    }

    public BigDecimal getBigDecimal(String key) {
        BigDecimal n = number(get(key));
        return n == null ? BigDecimal.ZERO : n;
    }

    public boolean getBoolean(String key) {
        Object v = get(key);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof String) {
            return "1".equals(v) || "true".equalsIgnoreCase((String) v);
        }
        BigDecimal n = number(v);
        return n != null && n.signum() != 0;
    }

    public Date getDate(String key) {
        Object v = get(key);
        return v instanceof Date ? (Date) v : v instanceof Number ? new Date(((Number) v).longValue()) : null;
    }

    /** The referenced record; a reference held as a bare id is looked up in the store. */
    public DynamicObject getDynamicObject(String key) {
        Object v = get(key);
        if (v instanceof DynamicObject || v == null) {
            return (DynamicObject) v;
        }
        int dot = key.lastIndexOf('.');
        return dot < 0 ? EntityStore.reference(type, key, v) : EntityStore.reference(null, key.substring(dot + 1), v);
    }

    /** The rows of an entry; an entry not set yet starts empty. */
    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        Object v = get(key);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        int dot = key.lastIndexOf('.');
        if (dot > 0) {
            DynamicObject owner = getDynamicObject(key.substring(0, dot));
            return owner == null ? new DynamicObjectCollection() : owner.getDynamicObjectCollection(key.substring(dot + 1));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(EntityStore.entryType(type, key));
        set(key, rows);
        return rows;
    }

    /** A number of any form: Number, numeric text, flag, or a reference's id; null when there is none. */
    static BigDecimal number(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return v instanceof Number || v instanceof String || v instanceof Character ? Table.toBigDecimal(v.toString()) : null;
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + values;
    }
}
