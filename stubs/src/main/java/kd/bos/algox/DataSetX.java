// Stand-in for the platform class kd.bos.algox.DataSetX: a step of a job; here each step's rows are computed in memory
// and never change, so one DataSetX can feed several steps. Functions get copies of the rows.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.impl.Table;
import kd.bos.algo.output.DataSetOutput;

public class DataSetX {
    final JobSession session;
    private final Table table;

    DataSetX(JobSession session, Table table) {
        this.session = session;
        this.table = table;
    }

    Table table() {
        return table;
    }

    private DataSetX next(Table t) {
        return new DataSetX(session, t);
    }

    public RowMeta getRowMeta() {
        return table().meta;
    }

    public DataSetX filter(String expr) {
        return next(table().filter(expr));
    }

    public DataSetX filter(FilterFunction function) {
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : table().rows) {
            RowX row = new RowX(r.clone());
            if (function.test(row)) {
                out.add(row.values());
            }
        }
        return next(new Table(getRowMeta(), out));
    }

    public DataSetX map(MapFunction function) {
        RowMeta meta = function.getResultRowMeta();
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : table().rows) {
            out.add(function.map(new RowX(r.clone())).values().clone());
        }
        return next(new Table(meta, out));
    }

    public DataSetX flatMap(FlatMapFunction function) {
        RowMeta meta = function.getResultRowMeta();
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : table().rows) {
            function.flatMap(new RowX(r.clone()), row -> out.add(row.values().clone()));
        }
        return next(new Table(meta, out));
    }

    /** Runs the function once over all rows (none when there are no rows). */
    public DataSetX reduceGroup(GroupReduceFunction function) {
        return reduce(table().groups(), function);
    }

    DataSetX reduce(Map<List<Object>, List<Object[]>> groups, GroupReduceFunction function) {
        RowMeta meta = function.getResultRowMeta();
        List<Object[]> out = new ArrayList<>();
        for (List<Object[]> group : groups.values()) {
            List<RowX> rows = new ArrayList<>(group.size());
            for (Object[] r : group) {
                rows.add(new RowX(r.clone()));
            }
            function.reduce(Collections.unmodifiableList(rows), row -> out.add(row.values().clone()));
        }
        return next(new Table(meta, out));
    }

    /** Adds columns holding the given constant values. */
    public DataSetX addFields(Field[] fields, Object[] values) {
        return next(table().addFields(fields, values));
    }

    public DataSetX select(String... items) {
        return next(table().select(items));
    }

    /** Items "field [asc|desc]"; nulls sort first. */
    public DataSetX orderBy(String... items) {
        return next(table().orderBy(items));
    }

    public DataSetX union(DataSetX other) {
        return next(table().union(other.table()));
    }

    public GroupbyDataSetX groupBy(String... keys) {
        return new GroupbyDataSetX(session, table(), keys, new ArrayList<>());
    }

    public JoinDataSetX join(DataSetX other) {
        return new JoinDataSetX(session, table(), other.table(), false);
    }

    public JoinDataSetX leftJoin(DataSetX other) {
        return new JoinDataSetX(session, table(), other.table(), true);
    }

    public void output(DataSetOutput output) {
        session.output(output, table());
    }
}
