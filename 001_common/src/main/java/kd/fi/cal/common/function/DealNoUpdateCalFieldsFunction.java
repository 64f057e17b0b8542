/*
 * Implements a group-reduce step over an algo dataset. Each input row is copied into the result
 * layout, which is the input layout minus the noupdatecalfields column. The JSON in that column is
 * parsed, and each field name in its "setnull" array is reset to a default for its type. Rows come
 * out in input order, one output row per input row. getResultRowMeta both shapes each copied row
 * and decides which listed names apply, while getDefaultVal reads types from the input layout.
 */
package kd.fi.cal.common.function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;

/**
 * 将noupdatecalfields中setnull记录的字段重置为类型默认值，结果中不再包含noupdatecalfields字段。
 */
public class DealNoUpdateCalFieldsFunction extends ReduceGroupFunction {
    private static final long   serialVersionUID = 1L;
    /**
     * Input layout, still including noupdatecalfields; getDefaultVal resolves field types by their
     * index in it.
     */
    private              RowMeta rowMeta;

    public DealNoUpdateCalFieldsFunction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }


    @Override
    public Iterator<Object[]> reduce(Iterator<Row> iterator) {
        List<Object[]> dataList = new ArrayList<>(16);
        while (iterator.hasNext()) {
            Row row = iterator.next();
            RowX rowX = getRowx(row);
            // If parseObject yields null for this text, the row is copied through with no field
            // reset.
            String noUpdateCalFields = row.getString("noupdatecalfields");
            JSONObject jsonObject = JSON.parseObject(noUpdateCalFields);
            if (jsonObject != null) {
                JSONArray noupdateFields = jsonObject.getJSONArray("setnull");
                for (Object noupdateField : noupdateFields) {
                    if (noupdateField == null) {
                        continue;
                    } else {
                        String field = noupdateField.toString();
                        // Null entries and names absent from the result row meta are ignored.
                        if (getResultRowMeta().getFieldIndex(field, false) >= 0) {
                            // The target index comes from the result layout, where positions after
                            // the removed column are shifted by one, while the default is chosen
                            // from the field's type in the input layout.
                            rowX.set(getResultRowMeta().getFieldIndex(field), getDefaultVal(row, field));
                        }
                    }
                }
            }
            dataList.add(rowX.values());
        }
        return dataList.iterator();
    }

    public RowMeta getResultRowMeta() {
        if (rowMeta.getFieldIndex("noupdatecalfields", false) >= 0) {
            // 结果集中去掉noupdatecalfields字段
            Field[] fields = new Field[this.rowMeta.getFieldCount() - 1];
            int index = 0;
            for (Field field : this.rowMeta.getFields()) {
                if (!"noupdatecalfields".equals(field.getName())) {
                    fields[index++] = field;
                }
            }
            return new RowMeta(fields);
        }
        // Without the column, the input layout is used unchanged, so rows are copied one-to-one.
        return rowMeta;
    }


    /**
     * 按结果字段转为动态类型Rowx对象
     *
     * @param row 静态类型
     * @return 动态类型
     */
    private RowX getRowx(Row row) {
        Field[] fields = getResultRowMeta().getFields();
        Object[] values = new Object[fields.length];
        for (int i = 0; i < fields.length; i++) {
            // Values are looked up by field name, so the shifted positions in the result layout
            // still get the right data.
            values[i] = row.get(fields[i].getName());
        }
        return new RowX(values);
    }

    /**
     * 根据字段，获取对应类型的默认值
     *
     * @param row        行
     * @param fieldAlias 字段
     * @return 字段类型的默认值
     */
    private Object getDefaultVal(Row row, String fieldAlias) {
        // Types other than the five listed keep the row's current value. For listed types the
        // value is replaced even when it is not null, for example a BigDecimal 5 becomes 0 and a
        // String becomes a single space.
        int index = rowMeta.getFieldIndex(fieldAlias);
        Object value = row.get(index);
        if (rowMeta.getDataType(index).equals(DataType.BigDecimalType))
            value = BigDecimal.ZERO;
        if (rowMeta.getDataType(index).equals(DataType.StringType))
            value = " ";
        if (rowMeta.getDataType(index).equals(DataType.LongType))
            value = 0L;
        if (rowMeta.getDataType(index).equals(DataType.IntegerType))
            value = 0;
        if (rowMeta.getDataType(index).equals(DataType.BooleanType))
            value = false;
        return value;
    }

}
