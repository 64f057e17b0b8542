package kd.fi.cal.formplugin.summary;

import java.util.Map;
import java.util.StringJoiner;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

/**
 * Passes every row of the group on with a trailing caldimensionvalue: the values of the row's
 * accounting-dimension fields, in the order its caldimension lists them, joined with "_" (e.g.
 * "1_0_13174641_null"). A row without dimensions gets "".
 */
public class ExceCostSummaryReduceFunction extends GroupReduceFunction {
    private RowMeta rowMeta;
    private RowMeta resultMeta;
    /**
     * 核算维度id：维度字段（逗号分隔）
     */
    private Map<Long, String> calDimension;

    public ExceCostSummaryReduceFunction(RowMeta rowMeta, Map<Long, String> calDimension) {
        this.rowMeta = rowMeta;
        this.calDimension = calDimension;
        Field[] fields = rowMeta.getFields();
        Field[] resultFields = new Field[fields.length + 1];
        System.arraycopy(fields, 0, resultFields, 0, fields.length);
        resultFields[fields.length] = new Field("caldimensionvalue", DataType.StringType);
        this.resultMeta = new RowMeta(resultFields);
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        int size = rowMeta.getFields().length;
        for (RowX rowX : iterable) {
            Object[] values = new Object[size + 1];
            for (int i = 0; i < size; i++) {
                values[i] = rowX.get(i);
            }
            values[size] = getCalDimensionValue(rowX);
            collector.collect(new RowX(values));
        }
    }

    private String getCalDimensionValue(RowX rowX) {
        Long calDimensionId = rowX.getLong(rowMeta.getFieldIndex("caldimension"));
        String dimensionFields = calDimension.get(calDimensionId == null ? 0L : calDimensionId);
        StringJoiner value = new StringJoiner("_");
        if (dimensionFields != null) {
            for (String field : dimensionFields.split(",")) {
                if (field.length() != 0) {
                    // A dimension field missing from the row counts as no value.
                    int index = rowMeta.getFieldIndex(field, false);
                    value.add(String.valueOf(index < 0 ? null : rowX.get(index)));
                }
            }
        }
        return value.toString();
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultMeta;
    }
}
