/*
 * Static helpers for the stock detail report that copy head filters and read or write row fields
 * by name. Each helper checks the layout first, so a missing column gives a default instead of
 * failing.
 */
package kd.fi.cal.report.newreport.stockdetailrpt;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.orm.query.QFilter;

/**
 * 存货明细表工具：按字段名读写行，字段不存在或为空时取默认值。
 */
public class StockDetailUtils {

    /**
     * 表头过滤条件转换为余额表的过滤条件：余额表与表头的字段同名，逐个复制，原条件不受后续修改影响。
     */
    public static List<QFilter> getBalanceHeadFilters(List<QFilter> headFilters) {
        // A null head filter list gives an empty list, never null.
        List<QFilter> balanceHeadFilters = new ArrayList<>(16);
        if (headFilters != null) {
            for (QFilter headFilter : headFilters) {
                balanceHeadFilters.add(headFilter.copy());
            }
        }
        return balanceHeadFilters;
    }

    /**
     * 字段值的文本，字段不存在或为空时为空串
     */
    public static String getStringDefaultOrValue(Row row, RowMeta rowMeta, String field) {
        // The two-argument lookup returns a negative index for a missing column, and this is
        // checked before any read.
        if (rowMeta.getFieldIndex(field, false) < 0) {
            return "";
        }
        // This overload reads the plain Row by field name; the RowX overload below reads by index.
        Object value = row.get(field);
        return value == null ? "" : value.toString();
    }

    public static String getStringDefaultOrValue(RowX rowX, RowMeta rowMeta, String field) {
        int index = rowMeta.getFieldIndex(field, false);
        if (index < 0) {
            return "";
        }
        Object value = rowX.get(index);
        return value == null ? "" : value.toString();
    }

    /**
     * 字段的数值，字段不存在或为空时为0
     */
    public static BigDecimal getBigDecimalDefaultOrValue(RowX rowX, RowMeta rowMeta, String field) {
        // A null value and a missing column both give zero, so callers can add the results without
        // null checks.
        int index = rowMeta.getFieldIndex(field, false);
        if (index < 0) {
            return BigDecimal.ZERO;
        }
        BigDecimal value = rowX.getBigDecimal(index);
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * 设置字段值，字段不存在时不处理
     */
    public static void setRowValue(RowX rowX, RowMeta rowMeta, String field, Object value) {
        int index = rowMeta.getFieldIndex(field, false);
        if (index >= 0) {
            rowX.set(index, value);
        }
    }
}
