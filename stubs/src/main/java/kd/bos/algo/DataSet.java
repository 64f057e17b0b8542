// Stand-in for the platform class kd.bos.algo.DataSet: rows in memory read once through a cursor; operations read the
// remaining rows and return new data sets, copy() gives an independent fresh copy.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import kd.bos.algo.impl.Table;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final Table table;
    private int cursor;

    DataSet(Table table) {
        this.table = table;
    }

    /** The rows not read yet; reading them all moves the cursor to the end. */
    Table take() {
        Table rest = new Table(table.meta, table.rows.subList(cursor, table.rows.size()));
        cursor = table.rows.size();
        return rest;
    }

    public RowMeta getRowMeta() {
        return table.meta;
    }

    @Override
    public boolean hasNext() {
        return cursor < table.rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new Row(table.meta, table.rows.get(cursor++));
    }

    public boolean isEmpty() {
        return !hasNext();
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public void close() {
    }

    public DataSet copy() {
        return new DataSet(new Table(table.meta, table.rows.subList(cursor, table.rows.size())));
    }

    public DataSet filter(String expr) {
        return new DataSet(take().filter(expr));
    }

    public DataSet where(String expr) {
        return filter(expr);
    }

    /** The rows that the project's function accepts. */
    public DataSet filter(FilterFunction function) {
        Table t = take();
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : t.rows) {
            if (function.test(new Row(t.meta, r.clone()))) {
                out.add(r);
            }
        }
        return new DataSet(new Table(t.meta, out));
    }

    /** One row of the function's getResultRowMeta() per row. */
    public DataSet map(MapFunction function) {
        Table t = take();
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : t.rows) {
            out.add(function.map(new Row(t.meta, r.clone())).clone());
        }
        return new DataSet(new Table(function.getResultRowMeta(), out));
    }

    /** Runs the function once over all rows as one group (not at all when there are no rows). */
    public DataSet reduceGroup(ReduceGroupFunction function) {
        Table t = take();
        List<Object[]> out = new ArrayList<>();
        if (!t.rows.isEmpty()) {
            function.reduce(new DataSet(t)).forEachRemaining(values -> out.add(values.clone()));
        }
        return new DataSet(new Table(function.getResultRowMeta(), out));
    }

    /** Items "expr [as] [alias]". */
    public DataSet select(String... items) {
        return new DataSet(take().select(items));
    }

    /** A comma list of items; commas inside parentheses or quotes do not separate. */
    public DataSet select(String items) {
        List<String> list = new ArrayList<>();
        int depth = 0, start = 0;
        boolean quoted = false;
        for (int i = 0; i < items.length(); i++) {
            char c = items.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && (c == '(' || c == ')')) {
                depth += c == '(' ? 1 : -1;
            } else if (!quoted && depth == 0 && c == ',') {
                list.add(items.substring(start, i));
                start = i + 1;
            }
        }
        list.add(items.substring(start));
        return select(list.toArray(new String[0]));
    }

    public DataSet addField(String expr, String alias) {
        return new DataSet(take().addField(expr, alias));
    }

    public DataSet removeFields(String... names) {
        return new DataSet(take().removeFields(names));
    }

    /** Items "field [asc|desc]"; nulls sort first. */
    public DataSet orderBy(String[] items) {
        return new DataSet(take().orderBy(items));
    }

    public GroupbyDataSet groupBy(String... keys) {
        return new GroupbyDataSet(take(), keys);
    }

    public JoinDataSet join(DataSet other) {
        return join(other, JoinType.INNER);
    }

    public JoinDataSet join(DataSet other, JoinType type) {
        return new JoinDataSet(take(), other.take(), type == JoinType.LEFT);
    }

    public JoinDataSet leftJoin(DataSet other) {
        return join(other, JoinType.LEFT);
    }

    /** The rows of this set then of the others, under this set's columns. */
    public DataSet union(DataSet... others) {
        Table t = take();
        for (DataSet other : others) {
            t = t.union(other.take());
        }
        return new DataSet(t);
    }

    public DataSet distinct() {
        return new DataSet(take().distinct());
    }

    public DataSet top(int n) {
        return new DataSet(take().top(n));
    }

    /** One data set per filter (a row goes to the first filter it matches), plus one for the other rows when withRest. */
    public DataSet[] splitByFilter(String[] filters, boolean withRest) {
        List<Table> parts = take().split(filters, withRest);
        DataSet[] result = new DataSet[parts.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = new DataSet(parts.get(i));
        }
        return result;
    }

    public CachedDataSet cache(CacheHint hint) {
        return Algo.cache(take());
    }
}
