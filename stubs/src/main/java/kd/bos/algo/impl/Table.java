// Part of the platform stand-in: rows in memory with their RowMeta, and the operations DataSet and DataSetX share.
package kd.bos.algo.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

/**
 * An immutable table: operations return new tables and never change a row array once it is in a table. Group and
 * join keys match when their values are loosely equal (numbers by value).
 */
public final class Table {
    public final RowMeta meta;
    public final List<Object[]> rows;

    public Table(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    // ---- value conversions used by Row and RowX getters ----

    public static Long toLong(Object v) {
        if (v == null || v instanceof Long) {
            return (Long) v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        BigDecimal d = toBigDecimal(v);
        return d == null ? null : d.longValue();
    }

    public static Integer toInteger(Object v) {
        if (v == null || v instanceof Integer) {
            return (Integer) v;
        }
        Long l = toLong(v);
        return l == null ? null : l.intValue();
    }

    public static BigDecimal toBigDecimal(Object v) {
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof String && ((String) v).trim().isEmpty()) {
            return null;
        }
        BigDecimal d = Expr.num(v);
        if (d == null) {
            throw new IllegalArgumentException("Not a number: " + v);
        }
        return d;
    }

    public static String toStr(Object v) {
        return v == null ? null : v.toString();
    }

    public static Boolean toBoolean(Object v) {
        return v == null ? null : Expr.truth(v);
    }

    public static Date toDate(Object v) {
        return v == null || v instanceof Date ? (Date) v : new Date(toLong(v));
    }

    /** The value converted to the given type (used where a caller declares the columns' types). */
    public static Object convert(DataType type, Object v) {
        if (v == null || type == null) {
            return v;
        }
        if (type.equals(DataType.LongType)) {
            return toLong(v);
        }
        if (type.equals(DataType.IntegerType)) {
            return toInteger(v);
        }
        if (type.equals(DataType.BigDecimalType)) {
            return toBigDecimal(v);
        }
        if (type.equals(DataType.StringType)) {
            return toStr(v);
        }
        if (type.equals(DataType.BooleanType)) {
            return toBoolean(v);
        }
        return v;
    }

    /** The data type of a value's class. */
    public static DataType typeOf(Object v) {
        if (v instanceof BigDecimal) {
            return DataType.BigDecimalType;
        }
        if (v instanceof Long) {
            return DataType.LongType;
        }
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return DataType.IntegerType;
        }
        if (v instanceof Double || v instanceof Float) {
            return DataType.DoubleType;
        }
        if (v instanceof String || v instanceof Character) {
            return DataType.StringType;
        }
        if (v instanceof Boolean) {
            return DataType.BooleanType;
        }
        if (v instanceof java.sql.Timestamp) {
            return DataType.TimestampType;
        }
        if (v instanceof Date) {
            return DataType.DateType;
        }
        return v == null ? null : DataType.ObjectType;
    }

    private static Object sample(DataType t) {
        if (t == null) {
            return null;
        }
        if (t.equals(DataType.BigDecimalType) || t.equals(DataType.DoubleType)) {
            return BigDecimal.ONE;
        }
        if (t.equals(DataType.LongType)) {
            return 1L;
        }
        if (t.equals(DataType.IntegerType)) {
            return 1;
        }
        if (t.equals(DataType.BooleanType)) {
            return Boolean.TRUE;
        }
        if (t.equals(DataType.DateType) || t.equals(DataType.TimestampType)) {
            return new Date(0);
        }
        return "1";
    }

    /** A hashable key under which loosely equal values fall together (numbers by value, dates by time). */
    static Object key(Object v) {
        if (v instanceof Number) {
            BigDecimal d = Expr.num(v);
            return d == null ? v : d.signum() == 0 ? "0" : d.stripTrailingZeros().toPlainString();
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        if (v instanceof Character) {
            return v.toString();
        }
        return v;
    }

    // ---- operations ----

    public int index(String name) {
        int i = meta.getFieldIndex(name, false);
        if (i < 0) {
            throw new IllegalArgumentException("Field not found: " + name + " in " + Arrays.toString(meta.getFieldNames()));
        }
        return i;
    }

    public Function<String, Object> resolver(Object[] row) {
        return name -> row[index(name)];
    }

    public Table filter(String expr) {
        Expr e = Expr.parse(expr);
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows) {
            if (Expr.truth(e.eval(resolver(r)))) {
                out.add(r);
            }
        }
        return new Table(meta, out);
    }

    /** The rows of each filter (first match wins), plus, when withRest, the rows that match none. */
    public List<Table> split(String[] filters, boolean withRest) {
        List<List<Object[]>> parts = new ArrayList<>();
        for (int i = 0; i <= filters.length; i++) {
            parts.add(new ArrayList<>());
        }
        for (Object[] r : rows) {
            int i = 0;
            while (i < filters.length && !Expr.truth(Expr.parse(filters[i]).eval(resolver(r)))) {
                i++;
            }
            parts.get(i).add(r);
        }
        List<Table> out = new ArrayList<>();
        for (int i = 0; i < filters.length + (withRest ? 1 : 0); i++) {
            out.add(new Table(meta, parts.get(i)));
        }
        return out;
    }

    /** Select items "expr [as] [alias]"; PreRowValue(c) gives output column c (else input field c) of the previous row. */
    public Table select(String... items) {
        int n = items.length;
        Expr[] exprs = new Expr[n];
        String[] names = new String[n];
        int[] plain = new int[n];
        Map<String, Integer> outIndex = new HashMap<>();
        for (int i = 0; i < n; i++) {
            Object[] item = Expr.parseItem(items[i].trim());
            exprs[i] = (Expr) item[0];
            String field = (String) item[2];
            plain[i] = field == null ? -1 : index(field);
            names[i] = item[1] != null ? (String) item[1] : field != null ? field : items[i].trim();
            outIndex.putIfAbsent(names[i].toLowerCase(), i);
        }
        List<Object[]> out = new ArrayList<>(rows.size());
        Object[][] prev = new Object[2][];
        for (Object[] r : rows) {
            Object[] o = new Object[n];
            Function<String, Object> rowResolver = name -> {
                if (!name.startsWith("PreRowValue(")) {
                    return r[index(name)];
                }
                String c = name.substring(12, name.length() - 1);
                Integer oi = outIndex.get(c.toLowerCase());
                return prev[0] == null ? null : oi != null ? prev[1][oi] : prev[0][index(c)];
            };
            for (int i = 0; i < n; i++) {
                o[i] = plain[i] >= 0 ? r[plain[i]] : exprs[i].eval(rowResolver);
            }
            prev[0] = r;
            prev[1] = o;
            out.add(o);
        }
        Field[] fields = new Field[n];
        for (int i = 0; i < n; i++) {
            DataType t = plain[i] >= 0 ? meta.getDataType(plain[i]) : null;
            for (int k = 0; t == null && k < out.size(); k++) {
                t = typeOf(out.get(k)[i]);
            }
            if (t == null) {
                try {
                    t = typeOf(exprs[i].eval(name -> name.startsWith("PreRowValue(") ? null : sample(meta.getDataType(index(name)))));
                } catch (RuntimeException e) {
                    t = null;
                }
            }
            fields[i] = new Field(names[i], t == null ? DataType.ObjectType : t);
        }
        return new Table(new RowMeta(fields), out);
    }

    public Table addFields(Field[] fields, Object[] values) {
        Field[] all = Arrays.copyOf(meta.getFields(), meta.getFieldCount() + fields.length);
        System.arraycopy(fields, 0, all, meta.getFieldCount(), fields.length);
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] r : rows) {
            Object[] o = Arrays.copyOf(r, all.length);
            System.arraycopy(values, 0, o, r.length, fields.length);
            out.add(o);
        }
        return new Table(new RowMeta(all), out);
    }

    public Table addField(String expr, String alias) {
        Table column = select(expr + " as " + alias);
        Table out = addFields(column.meta.getFields(), new Object[1]);
        for (int i = 0; i < out.rows.size(); i++) {
            out.rows.get(i)[meta.getFieldCount()] = column.rows.get(i)[0];
        }
        return out;
    }

    public Table removeFields(String... names) {
        Set<Integer> drop = new HashSet<>();
        for (String name : names) {
            drop.add(index(name));
        }
        List<String> keep = new ArrayList<>();
        for (int i = 0; i < meta.getFieldCount(); i++) {
            if (!drop.contains(i)) {
                keep.add(meta.getField(i).getName());
            }
        }
        return select(keep.toArray(new String[0]));
    }

    public Table orderBy(String... items) {
        Comparator<Object[]> cmp = (a, b) -> 0;
        for (String item : items) {
            String[] parts = item.trim().split("\\s+");
            int i = index(parts[0]);
            boolean desc = parts.length > 1 && parts[1].equalsIgnoreCase("desc");
            Comparator<Object[]> c = (a, b) -> Expr.compare(a[i], b[i]);
            cmp = cmp.thenComparing(desc ? c.reversed() : c);
        }
        List<Object[]> out = new ArrayList<>(rows);
        out.sort(cmp);
        return new Table(meta, out);
    }

    public Table union(Table other) {
        List<Object[]> out = new ArrayList<>(rows);
        out.addAll(other.rows);
        return new Table(meta, out);
    }

    public Table distinct() {
        Map<List<Object>, Object[]> seen = new LinkedHashMap<>();
        for (Object[] r : rows) {
            List<Object> k = new ArrayList<>();
            for (Object v : r) {
                k.add(key(v));
            }
            seen.putIfAbsent(k, r);
        }
        return new Table(meta, new ArrayList<>(seen.values()));
    }

    public Table top(int n) {
        return new Table(meta, new ArrayList<>(rows.subList(0, Math.min(n, rows.size()))));
    }

    /** Rows by group key, groups in order of first appearance; no keys gives one group (none when empty). */
    public Map<List<Object>, List<Object[]>> groups(String... keys) {
        int[] idx = new int[keys.length];
        for (int i = 0; i < keys.length; i++) {
            idx[i] = index(keys[i]);
        }
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] r : rows) {
            List<Object> k = new ArrayList<>(idx.length);
            for (int i : idx) {
                k.add(key(r[i]));
            }
            groups.computeIfAbsent(k, x -> new ArrayList<>()).add(r);
        }
        return groups;
    }

    /**
     * One row per group: the key fields, then each aggregate {kind, field, alias, valueField} with kind sum, max, min,
     * maxP or minP (the valueField at the row with the largest or smallest field). Nulls are skipped; a group without
     * values gives null. A sum of integers is a Long, any other sum a BigDecimal (Double stays Double).
     */
    public Table aggregate(String[] keys, List<String[]> aggs) {
        Field[] fields = new Field[keys.length + aggs.size()];
        int[] keyIdx = new int[keys.length];
        for (int i = 0; i < keys.length; i++) {
            keyIdx[i] = index(keys[i]);
            fields[i] = new Field(keys[i], meta.getDataType(keyIdx[i]));
        }
        for (int a = 0; a < aggs.size(); a++) {
            String[] agg = aggs.get(a);
            DataType t = meta.getDataType(index(agg[3] != null ? agg[3] : agg[1]));
            if (agg[0].equals("sum")) {
                t = t.equals(DataType.IntegerType) || t.equals(DataType.LongType) ? DataType.LongType
                        : t.equals(DataType.DoubleType) ? t : DataType.BigDecimalType;
            }
            fields[keys.length + a] = new Field(agg[2], t);
        }
        List<Object[]> out = new ArrayList<>();
        for (List<Object[]> g : groups(keys).values()) {
            Object[] o = new Object[fields.length];
            for (int i = 0; i < keys.length; i++) {
                o[i] = g.get(0)[keyIdx[i]];
            }
            for (int a = 0; a < aggs.size(); a++) {
                String[] agg = aggs.get(a);
                int f = index(agg[1]);
                int v = agg[3] == null ? f : index(agg[3]);
                Object best = null, result = null;
                BigDecimal sum = null;
                for (Object[] r : g) {
                    if (r[f] == null) {
                        continue;
                    }
                    if (agg[0].equals("sum")) {
                        sum = sum == null ? toBigDecimal(r[f]) : sum.add(toBigDecimal(r[f]));
                    } else {
                        int c = best == null ? 0 : Expr.compare(r[f], best);
                        boolean max = agg[0].startsWith("max");
                        if (best == null || (max ? c > 0 : c < 0)) {
                            best = r[f];
                            result = r[v];
                        }
                    }
                }
                DataType t = fields[keys.length + a].getDataType();
                o[keys.length + a] = !agg[0].equals("sum") ? result : sum == null ? null
                        : t.equals(DataType.LongType) ? (Object) sum.longValue()
                        : t.equals(DataType.DoubleType) ? (Object) sum.doubleValue() : sum;
            }
            out.add(o);
        }
        return new Table(new RowMeta(fields), out);
    }

    /**
     * Joins on the pairs {leftField, rightField}; the items of each side are evaluated on that side's row. A left
     * row without a match gives nulls for the right items when leftOuter, else is dropped. Without select items all
     * fields of both sides are kept.
     */
    public Table join(Table right, boolean leftOuter, List<String[]> on, String[] leftItems, String[] rightItems) {
        String[] ls = leftItems != null ? leftItems : meta.getFieldNames();
        String[] rs = rightItems != null ? rightItems : right.meta.getFieldNames();
        int[] li = new int[on.size()], ri = new int[on.size()];
        for (int i = 0; i < on.size(); i++) {
            li[i] = index(on.get(i)[0]);
            ri[i] = right.index(on.get(i)[1]);
        }
        Map<List<Object>, List<Integer>> byKey = new HashMap<>();
        for (int j = 0; j < right.rows.size(); j++) {
            List<Object> k = joinKey(right.rows.get(j), ri);
            if (k != null) {
                byKey.computeIfAbsent(k, x -> new ArrayList<>()).add(j);
            }
        }
        List<Object[]> lrows = new ArrayList<>(), rrows = new ArrayList<>();
        Object[] nulls = new Object[right.meta.getFieldCount()];
        for (Object[] l : rows) {
            List<Object> k = joinKey(l, li);
            List<Integer> matches = k == null ? null : byKey.get(k);
            if (matches != null) {
                for (int j : matches) {
                    lrows.add(l);
                    rrows.add(right.rows.get(j));
                }
            } else if (leftOuter) {
                lrows.add(l);
                rrows.add(nulls);
            }
        }
        Table a = new Table(meta, lrows).select(ls);
        Table b = new Table(right.meta, rrows).select(rs);
        Field[] fields = Arrays.copyOf(a.meta.getFields(), ls.length + rs.length);
        System.arraycopy(b.meta.getFields(), 0, fields, ls.length, rs.length);
        List<Object[]> out = new ArrayList<>(lrows.size());
        for (int i = 0; i < lrows.size(); i++) {
            Object[] o = Arrays.copyOf(a.rows.get(i), fields.length);
            if (rrows.get(i) == nulls) {
                Arrays.fill(o, ls.length, fields.length, null);
            } else {
                System.arraycopy(b.rows.get(i), 0, o, ls.length, rs.length);
            }
            out.add(o);
        }
        return new Table(new RowMeta(fields), out);
    }

    private static List<Object> joinKey(Object[] row, int[] idx) {
        List<Object> k = new ArrayList<>(idx.length);
        for (int i : idx) {
            if (row[i] == null) {
                return null;
            }
            k.add(key(row[i]));
        }
        return k;
    }
}
