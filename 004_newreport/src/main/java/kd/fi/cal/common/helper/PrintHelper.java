/*
 * Fills print data from report filters and narrows field lists to the fields that a print template
 * or a data row actually has. setFilterValueToPrint turns each chosen filter item into a text
 * field on the print row, while the other two methods keep the candidates' order and drop the
 * absent ones.
 */
package kd.fi.cal.common.helper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.field.TextField;

/**
 * 报表打印辅助
 */
public class PrintHelper {

    /**
     * 将过滤条件中指定字段的值写入打印行：基础资料取名称，日期取yyyy-MM-dd，其它取文本，空值为空串。
     */
    public static void setFilterValueToPrint(FilterInfo filter, DataRowSet row, String[] fieldKeys) {
        // Filter items not named in fieldKeys are skipped, and an item whose name appears twice in
        // the filter is added to the row twice.
        List<String> keys = Arrays.asList(fieldKeys);
        for (FilterItemInfo item : filter.getFilterItems()) {
            if (!keys.contains(item.getPropName())) {
                continue;
            }
            Object value = item.getValue();
            String text;
            if (value == null) {
                text = "";
            } else if (value instanceof DynamicObject) {
                text = ((DynamicObject) value).getString("name");
            } else if (value instanceof Date) {
                // A new formatter is made for each value; a date of 5 May 2024 prints as
                // 2024-05-05.
                text = new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
            } else {
                text = value.toString();
            }
            row.add(item.getPropName(), new TextField(text));
        }
    }

    /**
     * 候选字段中模板也取了的字段
     */
    public static String[] getExistFromPrintAndCurrent(List<String> templateQueryFields, String[] candidates) {
        List<String> exists = new ArrayList<>(candidates.length);
        for (String candidate : candidates) {
            // A null template field list yields an empty array rather than an exception.
            if (templateQueryFields != null && templateQueryFields.contains(candidate)) {
                exists.add(candidate);
            }
        }
        return exists.toArray(new String[0]);
    }

    /**
     * 数据行上存在的属性，返回可修改的列表
     */
    public static List<String> existProperty(DynamicObject row, String... keys) {
        List<String> exists = new ArrayList<>(keys.length);
        for (String key : keys) {
            if (row.getDataEntityType().getProperties().containsKey(key)) {
                exists.add(key);
            }
        }
        return exists;
    }
}
