/*
 * Queries the field mapping configuration (`cal_fieldmapconfig`) for a set of bill types and
 * groups the rows by bill type. The two methods run the same query and differ only in the
 * direction of the inner map: one maps calculation field to bill field, the other maps bill field
 * back to calculation field. A null or empty input returns null, while input that matches no rows
 * returns an empty map.
 */
package kd.fi.cal.common.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 成本计算映射关系数据查询帮助类
 */
public class CalFieldMapHelper {

    /**
     * 获取单据中需要更新到核算系统成本单据中相应的字段
     */
    public Map<String, Map<String, String>> getBillFields(Set<String> billTypes) {
        // Callers must tell null (no bill types given) from an empty map (types given but nothing
        // configured).
        if (billTypes == null || billTypes.isEmpty()) {
            return null;
        }

        Map<String, Map<String, String>> resultMap = new HashMap<>(16);

        // The filter applies to the entry-level bill type, so each row is one entry, and a config
        // with several bill types yields several rows.
        QFilter q = new QFilter("entryentity.billtype", "in", billTypes);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_fieldmapconfig",
                "calfield,entryentity.billtype,entryentity.billfield",
                q.toArray(), null)) {
            for (Row row : dataSet) {
                String calField = row.getString("calfield");
                String billType = row.getString("entryentity.billtype");
                String billField = row.getString("entryentity.billfield");
                // The inner map is created the first time a bill type appears, and later rows for
                // that type reuse it.
                Map<String, String> fields = resultMap.get(billType);
                if (fields == null) {
                    fields = new HashMap<>(16);
                    resultMap.put(billType, fields);
                }
                // The key is the calculation field; if two rows of one bill type share a
                // calculation field, the later row overwrites the earlier.
                fields.put(calField, billField);
            }
        }

        return resultMap;
    }

    /**
     * 获取单据中需要更新到业务单据中相应的字段
     */
    public Map<String, Map<String, String>> getBizBillFields(Set<String> billTypes) {
        if (billTypes == null || billTypes.isEmpty()) {
            return null;
        }

        Map<String, Map<String, String>> resultMap = new HashMap<>(16);

        QFilter q = new QFilter("entryentity.billtype", "in", billTypes);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_fieldmapconfig",
                "calfield,entryentity.billtype,entryentity.billfield",
                q.toArray(), null)) {
            for (Row row : dataSet) {
                String calField = row.getString("calfield");
                String billType = row.getString("entryentity.billtype");
                String billField = row.getString("entryentity.billfield");
                Map<String, String> fields = resultMap.get(billType);
                if (fields == null) {
                    fields = new HashMap<>(16);
                    resultMap.put(billType, fields);
                }
                // Reversed direction: the bill field is the key, so duplicate bill fields within
                // one bill type keep only the last calculation field read.
                fields.put(billField, calField);
            }
        }

        return resultMap;
    }
}
