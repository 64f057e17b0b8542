/*
 * Replaces nulls in the named columns of each row with a zero of the column's declared type.
 * BigDecimal, Long and Integer columns are covered; columns of any other type stay null.
 */
package kd.fi.cal.report.newreport.estimatedtlrpt.function;

import java.math.BigDecimal;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.IntegerType;
import kd.bos.algo.datatype.LongType;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * Null值转为0处理
 */
public class NullToZeroMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;
    private RowMeta rowMeta;
    private String[] nullFieldsArray;
    public NullToZeroMapFunction(RowMeta rowMeta, String[] nullFieldsArray) {
        this.rowMeta = rowMeta;
        this.nullFieldsArray = nullFieldsArray;
    }
    @Override
    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }
    @Override
    public RowX map(RowX rowX) {
        // Each listed name is looked up in the row meta for every row, so every entry of the array
        // must be a field of that meta.
        for (String fieldName : nullFieldsArray) {
            int filedIdx = rowMeta.getFieldIndex(fieldName);
            Object fieldData = rowX.get(filedIdx);
            if (fieldData == null) {
                // The zero matches the column type so the stored value fits the meta. For example,
                // a null Long column gets 0L and a null BigDecimal column gets BigDecimal.ZERO.
                // Non-null values are never touched.
                DataType fieldType = rowMeta.getDataType(filedIdx);
                if (fieldType instanceof BigDecimalType)
                    rowX.set(filedIdx, BigDecimal.ZERO);
                else if (fieldType instanceof LongType)
                    rowX.set(filedIdx, 0L);
                else if (fieldType instanceof IntegerType)
                    rowX.set(filedIdx, 0);
            }
        }
        return rowX;
    }

}
