/*
 * Replaces null values with BigDecimal.ZERO in each named field of a row, so arithmetic and
 * compareTo on those fields cannot hit a null. Non-null values and all other fields are left
 * untouched.
 */
package kd.fi.cal.report.newreport.estimatesumrpt.function;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

public class NullToZeroMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;
    private RowMeta rowMeta;
    private String[] nullFieldsArray;


    public NullToZeroMapFunction(RowMeta rowMeta, String[] nullFieldsArray) {
        this.rowMeta = rowMeta;
        this.nullFieldsArray = nullFieldsArray;
    }

    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    public RowX map(RowX rowX) {
        // An empty array returns the row unchanged. A duplicate name is harmless, because its
        // second pass finds a non-null value.
        for (String fieldName : nullFieldsArray) {
            int filedIdx = rowMeta.getFieldIndex(fieldName);
            if (rowX.get(filedIdx) == null) {
                rowX.set(filedIdx, BigDecimal.ZERO);
            }
        }
        return rowX;
    }
}
