// Stand-in for the platform class kd.bos.algo.GroupbyDataSet (the result of DataSet.groupBy): aggregates per group of key values.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.impl.Table;

public class GroupbyDataSet {
    private final Table source;
    private final String[] keys;
    private final List<String[]> aggregates = new ArrayList<>();

    GroupbyDataSet(Table source, String[] keys) {
        this.source = source;
        this.keys = keys;
    }

    private GroupbyDataSet add(String kind, String field, String alias, String valueField) {
        aggregates.add(new String[]{kind, field, alias, valueField});
        return this;
    }

    public GroupbyDataSet sum(String field) {
        return add("sum", field, field, null);
    }

    public GroupbyDataSet sum(String field, String alias) {
        return add("sum", field, alias, null);
    }

    public GroupbyDataSet max(String field) {
        return add("max", field, field, null);
    }

    /** The value of valueField at the row with the largest orderField. */
    public GroupbyDataSet maxP(String orderField, String valueField, String alias) {
        return add("maxP", orderField, alias, valueField);
    }

    /** The value of valueField at the row with the smallest orderField. */
    public GroupbyDataSet minP(String orderField, String valueField, String alias) {
        return add("minP", orderField, alias, valueField);
    }

    public DataSet finish() {
        return new DataSet(source.aggregate(keys, aggregates));
    }

    /** Runs the function once per group; its collected rows form the result, typed by its getResultRowMeta(). */
    public DataSet reduceGroup(ReduceGroupFunctionWithCollector function) {
        RowMeta meta = function.getResultRowMeta();
        List<Object[]> out = new ArrayList<>();
        for (List<Object[]> group : source.groups(keys).values()) {
            Iterator<Row> rows = new DataSet(new Table(source.meta, group));
            function.reduce(rows, values -> out.add(values.clone()));
        }
        return new DataSet(new Table(meta, out));
    }
}
