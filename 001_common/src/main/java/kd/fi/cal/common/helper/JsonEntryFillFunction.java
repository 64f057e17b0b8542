/*
 * Runs as a group reduce step whose output layout is fixed by resultRowMeta. reduce counts the
 * main columns once per group and parses each row's JSON column. It builds every output row
 * through newRow. For each sub-entry column, getJsonKey finds the element's key and getJsonValue
 * converts that key's value to the column's data type. Rows go to the collector in source order,
 * with one element's rows in array order.
 */
package kd.fi.cal.common.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.BooleanType;
import kd.bos.algo.datatype.IntegerType;
import kd.bos.algo.datatype.LongType;
import kd.bos.algo.datatype.StringType;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

/**
 * Expands the JSON sub-entry column into rows. A source row holds the main columns followed by the
 * JSON column, a list of sub-entry rows. Each element becomes one result row: the main columns
 * copied, then the sub-entry columns filled from the element's keys, matched to the columns' selected
 * fields without the "jsonSubEntry." prefix and ignoring case. Base data values become their id. A row
 * with no sub-entry rows is kept once, with empty sub-entry columns.
 */
public class JsonEntryFillFunction extends GroupReduceFunction {
    private static final long serialVersionUID = 1L;

    /**
     * Prefix that getJsonKey strips, ignoring case, from a selected field name before matching it
     * to the element's keys.
     */
    private String jsonSubEntry;
    private RowMeta resultRowMeta;
    /**
     * Result field name to selected field name; its key set decides which result columns count as
     * sub-entry columns.
     */
    private Map<String, String> subEntryFields;
    private String jsonFieldName;

    public JsonEntryFillFunction(String jsonSubEntry, RowMeta resultRowMeta, Map<String, String> subEntryFields,
                                 String jsonFieldName) {
        this.jsonSubEntry = jsonSubEntry;
        this.resultRowMeta = resultRowMeta;
        this.subEntryFields = subEntryFields;
        this.jsonFieldName = jsonFieldName;
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        // The split relies on all main fields preceding the sub-entry fields in resultRowMeta;
        // e.g. fields billno, qty, price with qty and price in subEntryFields give mainCount 1.
        int fieldCount = resultRowMeta.getFieldCount();
        Set<String> subFieldNames = subEntryFields.keySet();
        int mainCount = 0;
        for (String fieldName : resultRowMeta.getFieldNames()) {
            if (!subFieldNames.contains(fieldName)) {
                mainCount++;
            }
        }
        for (RowX row : rows) {
            // The JSON column sits right after the main columns, so its index equals mainCount.
            Object json = row.get(mainCount);
            JSONArray subRows = json == null || json.toString().trim().isEmpty() ? null : JSON.parseArray(json.toString());
            // Keeping one row here means a record without sub-entry rows is not dropped from the
            // output.
            if (subRows == null || subRows.isEmpty()) {
                collector.collect(newRow(row, mainCount, fieldCount));
                continue;
            }
            for (Object subRow : subRows) {
                RowX resultRow = newRow(row, mainCount, fieldCount);
                // The cast assumes every array element is a JSON object.
                JSONObject subRowObj = (JSONObject) subRow;
                for (int i = mainCount; i < fieldCount; i++) {
                    String key = getJsonKey(subRowObj, subEntryFields.get(resultRowMeta.getField(i).getName()));
                    // A field missing from the element leaves the column as newRow left it.
                    if (key != null) {
                        resultRow.set(i, getJsonValue(subRowObj, key, resultRowMeta.getField(i).getDataType()));
                    }
                }
                collector.collect(resultRow);
            }
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }

    private RowX newRow(RowX srcRow, int mainCount, int fieldCount) {
        // Only the main columns are copied; the sub-entry columns stay unset until reduce fills
        // them.
        RowX resultRow = new RowX(fieldCount);
        for (int i = 0; i < mainCount; i++) {
            resultRow.set(i, srcRow.get(i));
        }
        return resultRow;
    }

    /**
     * The element's key for the selected field, e.g. "qty" for "qty" or "subentry.QTY"; null when the
     * element has none.
     */
    private String getJsonKey(JSONObject subRow, String fieldName) {
        String name = fieldName.trim();
        String prefix = jsonSubEntry + ".";
        // E.g. with jsonSubEntry "entry", the name "ENTRY.price" becomes "price".
        if (name.toLowerCase().startsWith(prefix.toLowerCase())) {
            name = name.substring(prefix.length());
        }
        // Keys are scanned because a JSONObject lookup is case-sensitive; if keys differ only in
        // case, the first in key-set order wins.
        for (String key : subRow.keySet()) {
            if (key.equalsIgnoreCase(name)) {
                return key;
            }
        }
        return null;
    }

    private Object getJsonValue(JSONObject subRow, String key, DataType dataType) {
        Object value = subRow.get(key);
        if (value instanceof JSONObject) {
            // 基础资料取id
            value = ((JSONObject) value).get("id");
        }
        // A base data object without an id also ends up here and gives null.
        if (value == null) {
            return null;
        }
        if (dataType instanceof LongType) {
            return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
        } else if (dataType instanceof IntegerType) {
            return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString());
        } else if (dataType instanceof BigDecimalType) {
            // Going through the text keeps the decimal digits as written, e.g. 0.1 stays exactly
            // 0.1 rather than the nearest double.
            return new BigDecimal(value.toString());
        } else if (dataType instanceof StringType) {
            return value.toString();
        } else if (dataType instanceof BooleanType) {
            // "1" or "true" in any case gives true; any other text gives false.
            return value instanceof Boolean ? value : "1".equals(value.toString()) || Boolean.parseBoolean(value.toString());
        } else if (DataType.DoubleType.equals(dataType)) {
            return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(value.toString());
        } else if (DataType.DateType.equals(dataType) || DataType.TimestampType.equals(dataType)) {
            // A number is taken as epoch milliseconds; other values are parsed by fastjson's
            // getDate.
            return value instanceof Number ? new Date(((Number) value).longValue()) : subRow.getDate(key);
        }
        return value;
    }
}
