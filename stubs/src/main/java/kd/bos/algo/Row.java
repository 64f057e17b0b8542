// Stand-in for the platform class kd.bos.algo.Row: one row of a DataSet; getters by column name or index convert the value.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import kd.bos.algo.impl.Table;

public class Row {
    private final RowMeta meta;
    private final Object[] values;

    Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String name) {
        return values[meta.getFieldIndex(name, true)];
    }

    public String getString(int index) {
        return Table.toStr(get(index));
    }

    public String getString(String name) {
        return Table.toStr(get(name));
    }

    public Long getLong(int index) {
        return Table.toLong(get(index));
    }

    public Long getLong(String name) {
        return Table.toLong(get(name));
    }

    public Integer getInteger(String name) {
        return Table.toInteger(get(name));
    }

    public BigDecimal getBigDecimal(int index) {
        return Table.toBigDecimal(get(index));
    }

    public BigDecimal getBigDecimal(String name) {
        return Table.toBigDecimal(get(name));
    }

    public Boolean getBoolean(String name) {
        return Table.toBoolean(get(name));
    }

    public Date getDate(String name) {
        return Table.toDate(get(name));
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
