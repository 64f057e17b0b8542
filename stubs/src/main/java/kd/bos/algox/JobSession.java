// Stand-in for the platform class kd.bos.algox.JobSession: a job whose DataSetX steps run in memory as they are added;
// outputs are kept by id and read back as DataSets.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.impl.Table;
import kd.bos.algo.output.DataSetOutput;

public class JobSession {
    private final Map<String, Table> outputs = new ConcurrentHashMap<>();

    JobSession() {
    }

    /** The rows of all inputs one after the other, under the first input's columns. */
    public DataSetX fromInput(Input... inputs) {
        DataSet ds = Algo.create(getClass().getName()).createDataSet(inputs);
        int n = ds.getRowMeta().getFieldCount();
        List<Object[]> rows = new ArrayList<>();
        for (Row row : ds) {
            Object[] values = new Object[n];
            for (int i = 0; i < n; i++) {
                values[i] = row.get(i);
            }
            rows.add(values);
        }
        return new DataSetX(this, new Table(ds.getRowMeta(), rows));
    }

    void output(DataSetOutput output, Table table) {
        outputs.put(output.getId(), new Table(output.getRowMeta(), table.rows));
    }

    public void commit(long timeout, TimeUnit unit) {
    }

    public DataSet readDataSet(String outputId) {
        Table table = outputs.get(outputId);
        if (table == null) {
            throw new IllegalStateException("No output " + outputId + " in this job");
        }
        return Algo.create(getClass().getName()).createDataSet(table.rows.iterator(), table.meta);
    }
}
