// Stand-in for the platform class kd.bos.algox.RowX: the mutable values of one DataSetX row, read and written by index.
package kd.bos.algox;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;

import kd.bos.algo.impl.Table;

/**
 * Keeps one row's values in an array, read and written by index; the typed getters convert through
 * Table's helpers.
 */
public class RowX implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Object[] values;

    public RowX(int size) {
        this.values = new Object[size];
    }

    public RowX(Object[] values) {
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public String getString(int index) {
        return Table.toStr(values[index]);
    }

    public Long getLong(int index) {
        return Table.toLong(values[index]);
    }

    public Integer getInteger(int index) {
        return Table.toInteger(values[index]);
    }

    public BigDecimal getBigDecimal(int index) {
        return Table.toBigDecimal(values[index]);
    }

    public void set(int index, Object value) {
        values[index] = value;
    }

    public Object[] values() {
        return values;
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
