// Stand-in for the platform class kd.bos.algo.input.OrmInput: an entity query (through QueryServiceHelper.queryDataSet) as a data-set input.
package kd.bos.algo.input;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.impl.Table;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrmInput implements Input {
    private final String algoKey;
    private final String entityName;
    private final String selectFields;
    private final QFilter[] filters;
    private final RowMeta rowMeta;

    public OrmInput(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        this(algoKey, entityName, selectFields, filters, null);
    }

    /** With a RowMeta the result columns take its names and types, by position. */
    public OrmInput(String algoKey, String entityName, String selectFields, QFilter[] filters, RowMeta rowMeta) {
        this.algoKey = algoKey;
        this.entityName = entityName;
        this.selectFields = selectFields;
        this.filters = filters;
        this.rowMeta = rowMeta;
    }

    @Override
    public DataSet read() {
        DataSet ds = QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, filters, null);
        if (rowMeta == null) {
            return ds;
        }
        List<Object[]> rows = new ArrayList<>();
        for (Row row : ds) {
            Object[] values = new Object[rowMeta.getFieldCount()];
            for (int i = 0; i < values.length; i++) {
                values[i] = Table.convert(rowMeta.getDataType(i), row.get(i));
            }
            rows.add(values);
        }
        return Algo.create(algoKey).createDataSet(rows.iterator(), rowMeta);
    }
}
