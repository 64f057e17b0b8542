// Part of the platform stand-in: runs select strings, QFilters and order-by strings over the records of the store.
package kd.bos.orm.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.impl.Expr;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjects;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

/**
 * A property path walks entries and references: "entry.material.number" gives one row per entry row (a record without
 * entry rows gives one row with nulls there), and a name that the header lacks is looked for in the entries
 * ("subentryentity.id"). A bare reference gives its id; a known numeric, flag or reference property that is not set
 * reads as 0/false, and a known text property as empty, as a table column would. Select items are "path",
 * "path [as] alias" or an expression with its alias; an unaliased item names its column as written. Filters are
 * QFilter.toString() evaluated by Expr per expanded row; a record matches when one of its rows does.
 */
public final class EntityQuery {
    private static final Pattern PATH = Pattern.compile("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*");
    private static final Pattern NAME = Pattern.compile("'(?:[^']|'')*'|(?<![\\w$.])([A-Za-z_$][\\w$]*(?:\\.[A-Za-z_$][\\w$]*)*)(\\s*\\()?");
    private static final Set<String> WORDS = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

    static {
        Collections.addAll(WORDS, "and", "or", "not", "in", "is", "null", "like", "case", "when", "then", "else", "end",
                "true", "false", "as", "asc", "desc");
    }

    private final MainEntityType type;
    private final Map<String, String> canonical = new HashMap<>();

    private EntityQuery(String entity) {
        this.type = EntityStore.type(entity);
    }

    /** The rows of a select, typed: column types come from the metadata, else from the values. */
    public static final class Result {
        public final List<String> names = new ArrayList<>();
        public final List<DataType> types = new ArrayList<>();
        public final List<Object[]> rows = new ArrayList<>();

        public RowMeta rowMeta() {
            Field[] fields = new Field[names.size()];
            for (int i = 0; i < fields.length; i++) {
                fields[i] = new Field(names.get(i), types.get(i));
            }
            return new RowMeta(fields);
        }
    }

    private static final class Column {
        String name;
        String text;
        String path;
    }

    public static Result select(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return new EntityQuery(entity).run(EntityStore.records(entity), selectFields, filters, orderBy);
    }

    /** The stored records (live) with a row that matches all filters. */
    public static List<DynamicObject> matching(String entity, QFilter[] filters) {
        EntityQuery q = new EntityQuery(entity);
        List<String> conditions = q.conditions(filters);
        List<String> prefixes = q.prefixes(conditions);
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject rec : EntityStore.records(entity)) {
            for (Map<String, DynamicObject> ctx : q.expand(rec, prefixes)) {
                if (q.matches(ctx, conditions)) {
                    found.add(rec);
                    break;
                }
            }
        }
        return found;
    }

    private Result run(List<DynamicObject> records, String selectFields, QFilter[] filters, String orderBy) {
        List<Column> columns = columns(selectFields);
        List<String> conditions = conditions(filters);
        List<String> used = new ArrayList<>();
        for (Column c : columns) {
            used.add(c.path != null ? c.path : c.text);
        }
        List<String> selectPrefixes = prefixes(used);
        List<String[]> order = new ArrayList<>();
        if (orderBy != null) {
            for (String item : orderBy.split(",")) {
                String[] parts = item.trim().split("\\s+");
                if (!parts[0].isEmpty()) {
                    order.add(parts);
                    used.add(parts[0]);
                }
            }
        }
        used.addAll(conditions);
        List<String> prefixes = prefixes(used);

        List<Map<String, DynamicObject>> rows = new ArrayList<>();
        for (DynamicObject rec : records) {
            Map<List<Object>, Boolean> seen = new HashMap<>();
            for (Map<String, DynamicObject> ctx : expand(rec, prefixes)) {
                if (matches(ctx, conditions) && seen.put(identity(ctx, selectPrefixes), Boolean.TRUE) == null) {
                    rows.add(ctx);
                }
            }
        }
        if (!order.isEmpty()) {
            sort(rows, order, columns);
        }
        Result result = new Result();
        for (Map<String, DynamicObject> ctx : rows) {
            Object[] values = new Object[columns.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = value(ctx, columns.get(i));
            }
            result.rows.add(values);
        }
        for (int i = 0; i < columns.size(); i++) {
            Column c = columns.get(i);
            DataType t = dataType(c.path != null ? metaClass(c.path) : null);
            for (int r = 0; t == null && r < result.rows.size(); r++) {
                Object v = result.rows.get(r)[i];
                t = v == null ? null : dataType(v.getClass());
            }
            if (t == null && c.path == null) {
                try {
                    Object v = Expr.parse(c.text).eval(n -> null);
                    t = v == null ? null : dataType(v.getClass());
                } catch (RuntimeException e) {
                    t = null;
                }
            }
            t = t == null ? DataType.ObjectType : t;
            result.names.add(c.name);
            result.types.add(t);
            for (Object[] row : result.rows) {
                row[i] = coerce(row[i], t);
            }
        }
        return result;
    }

    /** The column types of a select without reading records (from the metadata, else from constant expressions). */
    public static RowMeta rowMeta(String entity, String selectFields) {
        return new EntityQuery(entity).run(new ArrayList<>(), selectFields, null, null).rowMeta();
    }

    /** Rows as flat records keyed by column name, as query() hands them out. */
    public static DynamicObjectCollection plain(String typeName, List<String> names, List<Object[]> rows) {
        DynamicObjectType t = new DynamicObjectType(typeName);
        for (int i = 0; i < names.size(); i++) {
            Class<?> c = Object.class;
            for (int r = 0; c == Object.class && r < rows.size(); r++) {
                c = rows.get(r)[i] == null ? Object.class : rows.get(r)[i].getClass();
            }
            t.registerSimpleProperty(new DynamicProperty(names.get(i), c));
        }
        DynamicObjectCollection list = new DynamicObjectCollection(t);
        for (Object[] row : rows) {
            DynamicObject o = new DynamicObject(t);
            for (int i = 0; i < names.size(); i++) {
                DynamicObjects.values(o).put(names.get(i), row[i]);
            }
            list.add(o);
        }
        return list;
    }

    // ---- select items ----

    private List<Column> columns(String selectFields) {
        List<Column> columns = new ArrayList<>();
        for (String item : split(selectFields == null ? "" : selectFields)) {
            String text = item.trim().replaceAll("(?i)\\s+as\\s*$", "");
            if (text.isEmpty()) {
                continue;
            }
            Column c = new Column();
            Matcher m = Pattern.compile("(?is)^(.*\\S)\\s+as\\s+([A-Za-z_$][\\w$]*)$").matcher(text);
            Matcher bare = Pattern.compile("(?s)^(.*[^\\s+\\-*/=<>(,])\\s+([A-Za-z_$][\\w$]*)$").matcher(text);
            if (m.matches()) {
                c.text = m.group(1).trim();
                c.name = m.group(2);
            } else if (bare.matches() && !WORDS.contains(bare.group(2)) && !bare.group(1).trim().equalsIgnoreCase("case")) {
                c.text = bare.group(1).trim();
                c.name = bare.group(2);
            } else {
                c.text = text;
                c.name = text;
            }
            if (PATH.matcher(c.text).matches() && !WORDS.contains(c.text)) {
                c.path = canonical(c.text);
                if (isEntry(c.path)) {
                    c.path = c.path + ".id";
                }
            }
            columns.add(c);
        }
        return columns;
    }

    /** Splits on commas outside quotes and parentheses. */
    private static List<String> split(String s) {
        List<String> items = new ArrayList<>();
        int depth = 0, start = 0;
        boolean quoted = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && c == ',') {
                items.add(s.substring(start, i));
                start = i + 1;
            }
        }
        items.add(s.substring(start));
        return items;
    }

    private List<String> conditions(QFilter[] filters) {
        List<String> conditions = new ArrayList<>();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    conditions.add(f.toString());
                }
            }
        }
        return conditions;
    }

    // ---- paths ----

    /** The path as the records hold it: a first name that the header lacks gets the entries it lies in put before it. */
    private String canonical(String path) {
        return canonical.computeIfAbsent(path, p -> {
            String first = p.split("\\.")[0];
            if (first.equalsIgnoreCase("id") || type.getProperties().containsKey(first)) {
                return p;
            }
            String entries = entriesHolding(type, first);
            return entries == null ? p : entries + "." + p;
        });
    }

    private static String entriesHolding(IDataEntityType t, String name) {
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof EntryProp) {
                IDataEntityType item = ((EntryProp) p).getItemType();
                if (item.getProperties().containsKey(name)) {
                    return p.getName();
                }
                String deeper = entriesHolding(item, name);
                if (deeper != null) {
                    return p.getName() + "." + deeper;
                }
            }
        }
        return null;
    }

    private boolean isEntry(String path) {
        IDataEntityType t = type;
        String[] segs = path.split("\\.");
        for (int i = 0; i < segs.length; i++) {
            IDataEntityProperty p = t.getProperties().get(segs[i]);
            if (!(p instanceof EntryProp)) {
                return false;
            }
            t = ((EntryProp) p).getItemType();
        }
        return true;
    }

    /** The entries (as a dotted prefix, "" for the header) whose row a path reads. */
    private String prefixOf(String path) {
        IDataEntityType t = type;
        String[] segs = path.split("\\.");
        StringBuilder prefix = new StringBuilder();
        for (int i = 0; i < segs.length - 1; i++) {
            IDataEntityProperty p = t.getProperties().get(segs[i]);
            if (!(p instanceof EntryProp)) {
                break;
            }
            prefix.append(prefix.length() > 0 ? "." : "").append(p.getName());
            t = ((EntryProp) p).getItemType();
        }
        return prefix.toString();
    }

    /** The entry prefixes (parents first) that the names in these paths or expressions read. */
    private List<String> prefixes(List<String> texts) {
        Set<String> all = new TreeSet<>((a, b) -> a.split("\\.").length != b.split("\\.").length
                ? a.split("\\.").length - b.split("\\.").length : a.compareTo(b));
        for (String text : texts) {
            for (String name : names(text)) {
                String prefix = prefixOf(canonical(name));
                StringBuilder sb = new StringBuilder();
                for (String seg : prefix.isEmpty() ? new String[0] : prefix.split("\\.")) {
                    all.add(sb.append(sb.length() > 0 ? "." : "").append(seg).toString());
                }
            }
        }
        return new ArrayList<>(all);
    }

    /** The names (property paths) an expression reads: not quoted text, keywords or function names. */
    private static List<String> names(String text) {
        List<String> names = new ArrayList<>();
        Matcher m = NAME.matcher(text);
        while (m.find()) {
            if (m.group(1) != null && m.group(2) == null && !WORDS.contains(m.group(1))) {
                names.add(m.group(1));
            }
        }
        return names;
    }

    // ---- rows ----

    /** One context (entry prefix to row, "" to the header) per combination of the rows of those entries. */
    private List<Map<String, DynamicObject>> expand(DynamicObject rec, List<String> prefixes) {
        List<Map<String, DynamicObject>> ctxs = new ArrayList<>();
        Map<String, DynamicObject> first = new LinkedHashMap<>();
        first.put("", rec);
        ctxs.add(first);
        for (String prefix : prefixes) {
            int dot = prefix.lastIndexOf('.');
            String parent = dot < 0 ? "" : prefix.substring(0, dot), name = prefix.substring(dot + 1);
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> ctx : ctxs) {
                DynamicObject owner = ctx.get(parent);
                Object rows = owner == null ? null : DynamicObjects.raw(owner, name);
                if (rows instanceof DynamicObjectCollection && !((DynamicObjectCollection) rows).isEmpty()) {
                    for (DynamicObject row : (DynamicObjectCollection) rows) {
                        Map<String, DynamicObject> c = new LinkedHashMap<>(ctx);
                        c.put(prefix, row);
                        next.add(c);
                    }
                } else {
                    Map<String, DynamicObject> c = new LinkedHashMap<>(ctx);
                    c.put(prefix, null);
                    next.add(c);
                }
            }
            ctxs = next;
        }
        return ctxs;
    }

    private static List<Object> identity(Map<String, DynamicObject> ctx, List<String> prefixes) {
        List<Object> key = new ArrayList<>();
        key.add(ctx.get(""));
        for (String p : prefixes) {
            key.add(ctx.get(p));
        }
        return key;
    }

    private boolean matches(Map<String, DynamicObject> ctx, List<String> conditions) {
        Function<String, Object> names = resolver(ctx);
        for (String c : conditions) {
            if (!Expr.truth(Expr.parse(c).eval(names))) {
                return false;
            }
        }
        return true;
    }

    private Function<String, Object> resolver(Map<String, DynamicObject> ctx) {
        return name -> resolve(ctx, canonical(name));
    }

    private Object value(Map<String, DynamicObject> ctx, Column c) {
        return c.path != null ? resolve(ctx, c.path) : Expr.parse(c.text).eval(resolver(ctx));
    }

    /** The value of a path in a context: the row of its entries, then references; a reference gives its id. */
    private Object resolve(Map<String, DynamicObject> ctx, String path) {
        String prefix = prefixOf(path);
        DynamicObject o = ctx.get(prefix);
        if (o == null) {
            return ctx.containsKey(prefix) ? null : terminal(null, path, ctx.get("").get(path));
        }
        String[] segs = (prefix.isEmpty() ? path : path.substring(prefix.length() + 1)).split("\\.");
        for (int i = 0; ; i++) {
            Object v = o.get(segs[i]);
            if (i == segs.length - 1) {
                return terminal(o, segs[i], v);
            }
            if (i + 1 == segs.length - 1 && segs[i + 1].equalsIgnoreCase("id") && EntityStore.isId(v)) {
                return v;
            }
            o = EntityStore.follow(o, segs[i], v, segs[i + 1]);
            if (o == null) {
                return null;
            }
        }
    }

    private static Object terminal(DynamicObject owner, String name, Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof DynamicObjectCollection) {
            return null;
        }
        if (v instanceof LocaleString) {
            return v.toString();
        }
        if (v == null && owner != null && owner.getDataEntityType() != null) {
            IDataEntityProperty p = owner.getDataEntityType().getProperty(name);
            Class<?> c = p instanceof BasedataProp ? Long.class : p == null ? null : p.getPropertyType();
            return c == BigDecimal.class ? BigDecimal.ZERO : c == Long.class ? (Object) 0L : c == Integer.class ? (Object) 0
                    : c == Boolean.class ? Boolean.FALSE : c == String.class ? "" : null;
        }
        return v;
    }

    /** The class of the value at the end of a path, from the metadata; null when unknown. */
    private Class<?> metaClass(String path) {
        IDataEntityType t = type;
        String[] segs = path.split("\\.");
        for (int i = 0; i < segs.length; i++) {
            boolean last = i == segs.length - 1;
            IDataEntityProperty p = t.getProperties().get(segs[i]);
            if (p == null) {
                return last && segs[i].equalsIgnoreCase("id") ? Long.class : null;
            }
            if (p instanceof EntryProp || p instanceof BasedataProp) {
                if (last) {
                    return Long.class;
                }
                if (p instanceof EntryProp) {
                    t = ((EntryProp) p).getItemType();
                } else if (((BasedataProp) p).getBaseEntityId() != null) {
                    t = EntityStore.type(((BasedataProp) p).getBaseEntityId());
                } else {
                    return null;
                }
            } else {
                return last && p.getPropertyType() != Object.class ? p.getPropertyType() : null;
            }
        }
        return null;
    }

    private void sort(List<Map<String, DynamicObject>> rows, List<String[]> order, List<Column> columns) {
        Map<Map<String, DynamicObject>, Object[]> keys = new IdentityHashMap<>();
        for (Map<String, DynamicObject> ctx : rows) {
            Object[] key = new Object[order.size()];
            for (int i = 0; i < key.length; i++) {
                Column named = null;
                for (Column c : columns) {
                    if (c.name.equalsIgnoreCase(order.get(i)[0])) {
                        named = c;
                    }
                }
                key[i] = named != null ? value(ctx, named) : resolve(ctx, canonical(order.get(i)[0]));
            }
            keys.put(ctx, key);
        }
        rows.sort((a, b) -> {
            for (int i = 0; i < order.size(); i++) {
                int c = Expr.compare(keys.get(a)[i], keys.get(b)[i]);
                if (c != 0) {
                    return order.get(i).length > 1 && order.get(i)[1].equalsIgnoreCase("desc") ? -c : c;
                }
            }
            return 0;
        });
    }

    // ---- types ----

    static DataType dataType(Class<?> c) {
        if (c == null) {
            return null;
        }
        if (c == String.class || c == Character.class) {
            return DataType.StringType;
        }
        if (c == Long.class || DynamicObject.class.isAssignableFrom(c)) {
            return DataType.LongType;
        }
        if (c == Integer.class || c == Short.class || c == Byte.class) {
            return DataType.IntegerType;
        }
        if (c == BigDecimal.class) {
            return DataType.BigDecimalType;
        }
        if (c == Double.class || c == Float.class) {
            return DataType.DoubleType;
        }
        if (c == Boolean.class) {
            return DataType.BooleanType;
        }
        if (c == java.sql.Timestamp.class) {
            return DataType.TimestampType;
        }
        return Date.class.isAssignableFrom(c) ? DataType.DateType : DataType.ObjectType;
    }

    /** The value in the form of the column type. */
    static Object coerce(Object v, DataType t) {
        if (v == null || v instanceof DynamicObject) {
            return v == null ? null : coerce(((DynamicObject) v).getPkValue(), t);
        }
        BigDecimal n = v instanceof Number ? new BigDecimal(v.toString())
                : v instanceof String && ((String) v).trim().matches("-?\\d+(\\.\\d+)?") ? new BigDecimal(((String) v).trim())
                : v instanceof Boolean ? ((Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO) : null;
        if (t == DataType.StringType) {
            return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
        }
        if (t == DataType.LongType && n != null) {
            return n.longValue();
        }
        if (t == DataType.IntegerType && n != null) {
            return n.intValue();
        }
        if (t == DataType.BigDecimalType && n != null) {
            return n;
        }
        if (t == DataType.DoubleType && n != null) {
            return n.doubleValue();
        }
        if (t == DataType.BooleanType) {
            return v instanceof Boolean ? v : n != null ? n.signum() != 0 : "true".equalsIgnoreCase(v.toString());
        }
        return v;
    }
}
