// Part of the platform stand-in: the in-memory entity store (records per entity number) and the open entity types.
package kd.bos.orm.impl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjects;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TextProp;

/**
 * Records are kept per entity number, in the order they were first saved, keyed by id. Ids come from one counter, so a
 * bare id also finds its record when no entity is known. A type is open: it learns each property that a record of it
 * is given (a record value makes a base-data property, a collection an entry, any other value a simple property of the
 * value's class). Metadata that no record can show comes from the classpath resource entitymeta/&lt;entity&gt;.properties
 * (format in the team notes: "field=kind", "entry.field=kind", "@mainorg=", "@alias=", "@records=", "@bizdata.DIM=a,b").
 * An entity whose resource sets "@table=&lt;table&gt;" keeps its records in that table of the H2 schema instead (columns
 * f + property name, fid = id), so raw SQL and the entity helpers see the same rows, as in the platform's one database.
 * A rollback of the transaction (kd.bos.db.tx.TX) in which records were saved or deleted puts them back as they were;
 * the rows of such tables stay as written.
 */
public final class EntityStore {
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();
    private static final Map<String, Map<String, String>> SETTINGS = new HashMap<>();
    private static final Map<String, Map<Object, DynamicObject>> TABLES = new HashMap<>();
    private static final Map<Object, String> INDEX = new HashMap<>();
    private static long nextId = 100000000L;
    /** Every route reaches the stand-in's one H2 database. */
    private static final DBRoute ROUTE = DBRoute.of("cal");

    private EntityStore() {
    }

    /** Empties the store and forgets the learnt types (tests call this between runs). */
    public static synchronized void clear() {
        TYPES.clear();
        SETTINGS.clear();
        TABLES.clear();
        INDEX.clear();
    }

    // ---- types ----

    public static synchronized MainEntityType type(String entity) {
        MainEntityType t = TYPES.get(entity);
        if (t == null) {
            Map<String, String> settings = new LinkedHashMap<>();
            List<String[]> props = readResource(entity, settings);
            String records = settings.get("@records");
            DataEntityPropertyCollection shared = records == null || records.equals(entity)
                    ? new DataEntityPropertyCollection() : type(records).getProperties();
            String alias = settings.get("@alias");
            t = new MainEntityType(entity, shared, settings.get("@mainorg"), alias != null ? alias : "t_" + entity);
            TYPES.put(entity, t);
            SETTINGS.put(entity, settings);
            if (t.getProperty("id") == null) {
                register(t, "id", new LongProp());
            }
            for (String[] p : props) {
                declare(t, p[0], p[1]);
            }
        }
        return t;
    }

    /** A "@key" setting of the entity's metadata resource, or null. */
    public static synchronized String setting(String entity, String key) {
        type(entity);
        return SETTINGS.get(entity).get(key);
    }

    private static List<String[]> readResource(String entity, Map<String, String> settings) {
        List<String[]> props = new ArrayList<>();
        List<String[]> lines = readProperties("entitymeta/" + entity + ".properties");
        for (String[] keyValue : lines == null ? props : lines) {
            if (keyValue[0].startsWith("@")) {
                settings.put(keyValue[0], keyValue[1]);
            } else {
                props.add(keyValue);
            }
        }
        return props;
    }

    /**
     * The "key=value" lines of a classpath resource in their order, without blank and "#" comment lines; null when
     * there is no such resource.
     */
    public static List<String[]> readProperties(String resource) {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        InputStream in = (cl != null ? cl : EntityStore.class.getClassLoader()).getResourceAsStream(resource);
        if (in == null) {
            return null;
        }
        List<String[]> lines = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                line = line.trim();
                int eq = line.indexOf('=');
                if (!line.isEmpty() && !line.startsWith("#") && eq >= 0) {
                    lines.add(new String[]{line.substring(0, eq).trim(), line.substring(eq + 1).trim()});
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + resource, e);
        }
        return lines;
    }

    /** Declares "path=kind[:base entity][|display name]" from a metadata resource. */
    private static void declare(MainEntityType t, String path, String spec) {
        String display = null;
        int bar = spec.indexOf('|');
        if (bar >= 0) {
            display = spec.substring(bar + 1).trim();
            spec = spec.substring(0, bar).trim();
        }
        String[] segs = path.split("\\.");
        DynamicObjectType owner = t;
        for (int i = 0; i < segs.length - 1; i++) {
            owner = entryType(owner, segs[i]);
        }
        String name = segs[segs.length - 1];
        String kind = spec.toLowerCase();
        DynamicProperty p;
        if (kind.equals("entry")) {
            entryType(owner, name);
            p = (DynamicProperty) owner.getProperty(name);
        } else if (kind.startsWith("mulbasedata")) {
            String base = spec.substring(spec.indexOf(':') + 1).trim();
            MulBasedataProp m = new MulBasedataProp(name, new EntryType(name, owner), base);
            BasedataProp b = new BasedataProp();
            b.setBaseEntityId(base);
            register(m.getItemType(), "fbasedataid", b);
            p = m;
        } else if (kind.startsWith("basedata")) {
            BasedataProp b = new BasedataProp();
            b.setBaseEntityId(kind.contains(":") ? spec.substring(spec.indexOf(':') + 1).trim() : null);
            p = b;
        } else if (kind.equals("text")) {
            p = new TextProp();
        } else if (kind.equals("combo")) {
            p = new ComboProp();
        } else if (kind.equals("decimal")) {
            p = new DecimalProp();
        } else if (kind.equals("amount")) {
            p = new AmountProp();
        } else if (kind.equals("qty")) {
            p = new QtyProp();
        } else if (kind.equals("long")) {
            p = new LongProp();
        } else if (kind.equals("integer")) {
            p = new DynamicProperty(name, Integer.class);
        } else if (kind.equals("boolean")) {
            p = new DynamicProperty(name, Boolean.class);
        } else if (kind.equals("date")) {
            p = new DynamicProperty(name, java.util.Date.class);
        } else {
            throw new IllegalArgumentException("Unknown kind '" + spec + "' of " + path + " in entitymeta/" + t.getName());
        }
        if (display != null) {
            p.setDisplayName(new LocaleString(display));
        }
        if (!kind.equals("entry")) {
            register(owner, name, p);
        }
    }

    private static void register(DynamicObjectType owner, String name, DynamicProperty p) {
        p.setName(name);
        owner.registerSimpleProperty(p);
    }

    /** The row type of an entry of the type; an entity's type learns the entry if it did not know it. */
    public static synchronized DynamicObjectType entryType(DynamicObjectType owner, String name) {
        IDataEntityProperty p = owner == null ? null : owner.getProperty(name);
        if (p instanceof EntryProp) {
            return ((EntryProp) p).getItemType();
        }
        if (!(owner instanceof EntityType)) {
            return new DynamicObjectType(name);
        }
        EntryType item = new EntryType(name, owner);
        owner.registerSimpleProperty(new EntryProp(name, item));
        return item;
    }

    /** Lets an entity's type learn the property from a value set on one of its records. */
    static void learn(DynamicObjectType type, String name, Object value) {
        if (value instanceof DynamicObjectCollection) {
            entryType(type, name);
            return;
        }
        if (!(type instanceof EntityType)) {
            return;
        }
        IDataEntityProperty p = type.getProperty(name);
        if (value instanceof DynamicObject) {
            if (!(p instanceof BasedataProp)) {
                BasedataProp b = new BasedataProp();
                DynamicObjectType vt = ((DynamicObject) value).getDataEntityType();
                b.setBaseEntityId(vt instanceof MainEntityType ? vt.getName() : null);
                register(type, name, b);
            }
        } else if (p == null || (p.getPropertyType() == Object.class && value != null)) {
            Class<?> c = value == null ? Object.class : value.getClass();
            register(type, name, c == String.class ? new TextProp() : c == BigDecimal.class ? new DecimalProp()
                    : c == Long.class ? new LongProp() : new DynamicProperty(name, c));
        }
    }

    /** The value to keep for a property set on a record: a bare id set on a base-data property becomes its record. */
    public static synchronized Object adopt(DynamicObjectType type, String name, Object value) {
        if (type instanceof EntityType && type.getProperty(name) instanceof BasedataProp && isId(value)) {
            value = reference(type, name, value);
        }
        learn(type, name, value);
        return value;
    }

    /** Whether "name_id" on the record sets reference name (also when nothing is known of name yet). */
    public static synchronized boolean isReference(DynamicObject o, String name) {
        DynamicObjectType t = o.getDataEntityType();
        IDataEntityProperty p = t == null ? null : t.getProperty(name);
        if (p instanceof BasedataProp || DynamicObjects.raw(o, name) instanceof DynamicObject) {
            return true;
        }
        return p == null && (t == null || t.getProperty(name + "_id") == null) && DynamicObjects.raw(o, name) == null;
    }

    public static boolean isId(Object v) {
        return v instanceof Number || v instanceof String;
    }

    // ---- references ----

    /** The record that a bare id refers to through property name of the type: a loaded copy, or a record with only its id. */
    public static synchronized DynamicObject reference(DynamicObjectType owner, String name, Object id) {
        Object key = key(id);
        if (key == null || key.equals(0L) || "".equals(key)) {
            return null;
        }
        String base = baseEntity(owner, name);
        DynamicObject rec = find(base, key);
        if (rec != null) {
            return copy(rec, rec.getDataEntityType(), 2);
        }
        DynamicObject stub = new DynamicObject(base == null ? new DynamicObjectType(null) : type(base));
        DynamicObjects.values(stub).put("id", key);
        return stub;
    }

    private static String baseEntity(DynamicObjectType owner, String name) {
        IDataEntityProperty p = owner == null ? null : owner.getProperty(name);
        return p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId() : null;
    }

    /**
     * The record to read "next" from after property head of a record: an entry's first row, a referenced record (from
     * the store when the reference lacks that property), or the record of a bare id.
     */
    public static synchronized DynamicObject follow(DynamicObject owner, String head, Object v, String next) {
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) v;
            return rows.isEmpty() ? null : rows.get(0);
        }
        if (v instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) v;
            if (next != null && DynamicObjects.raw(ref, next.split("\\.")[0]) != null) {
                return ref;
            }
            DynamicObject rec = find(ref.getDataEntityType() == null ? null : ref.getDataEntityType().getName(), key(ref.getPkValue()));
            return rec == null ? ref : rec;
        }
        return isId(v) ? find(baseEntity(owner.getDataEntityType(), head), key(v)) : null;
    }

    /** The stored record of that id, in the entity's records or, failing that, wherever the id was saved. */
    private static DynamicObject find(String entity, Object key) {
        if (key == null) {
            return null;
        }
        Map<Object, DynamicObject> table = entity == null ? null : TABLES.get(table(entity));
        DynamicObject rec = table == null ? null : table.get(key);
        if (rec == null && INDEX.containsKey(key)) {
            rec = TABLES.get(INDEX.get(key)).get(key);
        }
        return rec;
    }

    /** Ids are kept as Long when they are numbers or numeric text. */
    static Object key(Object id) {
        if (id instanceof DynamicObject) {
            id = ((DynamicObject) id).getPkValue();
        }
        if (id instanceof Number && !(id instanceof BigDecimal && ((BigDecimal) id).scale() > 0)) {
            return ((Number) id).longValue();
        }
        if (id instanceof String && ((String) id).trim().matches("-?\\d{1,18}")) {
            return Long.valueOf(((String) id).trim());
        }
        return id;
    }

    // ---- records ----

    /** The entity whose records this entity number reads (its "@records" setting, else itself). */
    static String table(String entity) {
        String records = setting(entity, "@records");
        return records == null ? entity : records;
    }

    /** The stored records of the entity, in saving order (live; callers copy before handing them out). */
    public static synchronized List<DynamicObject> records(String entity) {
        String sqlTable = setting(entity, "@table");
        if (sqlTable != null) {
            return sqlRecords(entity, sqlTable, null);
        }
        Map<Object, DynamicObject> table = TABLES.get(table(entity));
        return table == null ? new ArrayList<>() : new ArrayList<>(table.values());
    }

    public static synchronized DynamicObject get(String entity, Object id) {
        String sqlTable = setting(entity, "@table");
        if (sqlTable != null) {
            List<DynamicObject> recs = sqlRecords(entity, sqlTable, id);
            return recs.isEmpty() ? null : recs.get(0);
        }
        Map<Object, DynamicObject> table = TABLES.get(table(entity));
        return table == null ? null : table.get(key(id));
    }

    /** Saves a header with its entries: new header and rows get ids; the store keeps a copy. */
    public static synchronized void save(DynamicObject o) {
        if (!(o.getDataEntityType() instanceof MainEntityType)) {
            throw new IllegalArgumentException("Only records of an entity can be saved: " + o);
        }
        String table = table(o.getDataEntityType().getName());
        MainEntityType t = type(table);
        assignIds(o);
        learnAll(t, o);
        String sqlTable = setting(table, "@table");
        if (sqlTable != null) {
            saveRow(sqlTable, o);
            return;
        }
        Object key = key(o.getPkValue());
        keepForRollback(table, key);
        TABLES.computeIfAbsent(table, k -> new LinkedHashMap<>()).put(key, copy(o, t, 0));
        INDEX.put(key, table);
    }

    public static synchronized boolean delete(String entity, Object id) {
        String sqlTable = setting(entity, "@table");
        if (sqlTable != null) {
            return DB.update(ROUTE, "delete from " + sqlTable + " where fid = ?", new Object[]{id}) > 0;
        }
        Map<Object, DynamicObject> table = TABLES.get(table(entity));
        Object key = key(id);
        keepForRollback(entity, key);
        if (table == null || table.remove(key) == null) {
            return false;
        }
        INDEX.remove(key);
        return true;
    }

    /** Inside a transaction, lets its rollback put back the record of that id as it is now (or remove it if absent). */
    public static synchronized void keepForRollback(String entity, Object id) {
        if (setting(entity, "@table") != null) {
            return;
        }
        String table = table(entity);
        Object key = key(id);
        DynamicObject stored = TABLES.getOrDefault(table, Collections.emptyMap()).get(key);
        DynamicObject before = stored == null ? null : copy(stored, stored.getDataEntityType(), 0);
        TX.onRollback(() -> restore(table, key, before));
    }

    private static synchronized void restore(String table, Object key, DynamicObject before) {
        Map<Object, DynamicObject> records = TABLES.computeIfAbsent(table, k -> new LinkedHashMap<>());
        if (before == null) {
            records.remove(key);
            INDEX.remove(key);
        } else {
            records.put(key, before);
            INDEX.put(key, table);
        }
    }

    /** The rows of the table (the one of that id, unless id is null) as records of the entity. */
    private static List<DynamicObject> sqlRecords(String entity, String sqlTable, Object id) {
        DataSet rows = DB.queryDataSet(EntityStore.class.getName(), ROUTE, "select * from " + sqlTable
                + (id == null ? "" : " where fid = ?"), id == null ? null : new Object[]{id});
        String[] columns = rows.getRowMeta().getFieldNames();
        List<DynamicObject> recs = new ArrayList<>();
        for (Row row : rows) {
            DynamicObject rec = new DynamicObject(type(entity));
            for (int i = 0; i < columns.length; i++) {
                rec.set(columns[i].substring(1), row.get(i));
            }
            recs.add(rec);
        }
        return recs;
    }

    /** Inserts or replaces the record's row: each property (a reference by its id) in column f + name. */
    private static void saveRow(String sqlTable, DynamicObject o) {
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (Map.Entry<String, Object> e : DynamicObjects.values(o).entrySet()) {
            if (!(e.getValue() instanceof DynamicObjectCollection)) {
                columns.add("f" + e.getKey());
                values.add(e.getValue() instanceof DynamicObject ? ((DynamicObject) e.getValue()).getPkValue() : e.getValue());
            }
        }
        DB.update(ROUTE, "merge into " + sqlTable + " (" + String.join(",", columns) + ") key (fid) values ("
                + String.join(",", Collections.nCopies(columns.size(), "?")) + ")", values.toArray());
    }

    private static void assignIds(DynamicObject o) {
        Object key = key(o.getPkValue());
        if (key == null || key.equals(0L) || "".equals(key)) {
            DynamicObjects.values(o).put(keyName(o), nextId++);
        } else if (key instanceof Long && (Long) key >= nextId) {
            nextId = (Long) key + 1;
        }
        for (Object v : DynamicObjects.values(o).values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    assignIds(row);
                }
            }
        }
    }

    private static String keyName(DynamicObject o) {
        for (String k : DynamicObjects.values(o).keySet()) {
            if (k.equalsIgnoreCase("id")) {
                return k;
            }
        }
        return "id";
    }

    private static void learnAll(DynamicObjectType t, DynamicObject o) {
        for (Map.Entry<String, Object> e : DynamicObjects.values(o).entrySet()) {
            learn(t, e.getKey(), e.getValue());
            if (e.getValue() instanceof DynamicObjectCollection) {
                DynamicObjectType item = entryType(t, e.getKey());
                for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                    learnAll(item, row);
                }
            }
        }
    }

    /** A stored record as the entity number loads it: a copy of that type, references read from the store. */
    public static synchronized DynamicObject load(DynamicObject stored, String entity) {
        return copy(stored, type(entity), 3);
    }

    /**
     * A copy of the record of the type, entries copied row by row. With depth above 0 a reference (or a bare id on a
     * base-data property) becomes a copy of the referenced record as stored, down to that many levels.
     */
    private static DynamicObject copy(DynamicObject src, DynamicObjectType type, int depth) {
        DynamicObject c = new DynamicObject(type);
        Map<String, Object> values = DynamicObjects.values(c);
        for (Map.Entry<String, Object> e : DynamicObjects.values(src).entrySet()) {
            String k = e.getKey();
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectType item = entryType(type, k);
                DynamicObjectCollection rows = new DynamicObjectCollection(item);
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(copy(row, item, depth));
                }
                v = rows;
            } else if (depth > 0 && v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                DynamicObject rec = find(ref.getDataEntityType() == null ? null : ref.getDataEntityType().getName(), key(ref.getPkValue()));
                v = copy(rec == null ? ref : rec, (rec == null ? ref : rec).getDataEntityType(), depth - 1);
            } else if (depth > 0 && isId(v) && type.getProperty(k) instanceof BasedataProp) {
                DynamicObject rec = find(baseEntity(type, k), key(v));
                v = rec == null ? reference(type, k, v) : copy(rec, rec.getDataEntityType(), depth - 1);
            }
            values.put(k, v);
        }
        return c;
    }
}
