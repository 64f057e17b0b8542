// Stand-in for the platform class kd.bos.algox.GroupbyDataSetX (the result of DataSetX.groupBy): the key columns plus
// each aggregate so far, usable as a DataSetX; reduceGroup runs a function per group.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.impl.Table;

public class GroupbyDataSetX extends DataSetX {
    private final Table source;
    private final String[] keys;
    private final List<String[]> aggregates;
    private Table result;

    GroupbyDataSetX(JobSession session, Table source, String[] keys, List<String[]> aggregates) {
        super(session, null);
        this.source = source;
        this.keys = keys;
        this.aggregates = aggregates;
    }

    @Override
    Table table() {
        if (result == null) {
            result = source.aggregate(keys, aggregates);
        }
        return result;
    }

    private GroupbyDataSetX add(String kind, String field) {
        List<String[]> more = new ArrayList<>(aggregates);
        more.add(new String[]{kind, field, field, null});
        return new GroupbyDataSetX(session, source, keys, more);
    }

    public GroupbyDataSetX sum(String field) {
        return add("sum", field);
    }

    public GroupbyDataSetX max(String field) {
        return add("max", field);
    }

    public GroupbyDataSetX min(String field) {
        return add("min", field);
    }

    /** Runs the function once per group of key values. */
    @Override
    public DataSetX reduceGroup(GroupReduceFunction function) {
        return reduce(source.groups(keys), function);
    }
}
