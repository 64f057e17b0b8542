package kd.fi.cal.report.newreport;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bplat.scmc.report.core.ReportDataRunner;

/**
 * Test runs of the reports: source records in the stand-in store, and a report queried from its
 * report id as the report page queries it.
 */
public final class ReportRuns {

    /** The columns that the last query showed. */
    public static List<AbstractReportColumn> columns;

    private ReportRuns() {
    }

    /** A saved record of the entity with the given property values (name, value, ...). */
    public static DynamicObject save(String entity, Object... keyValues) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            record.set((String) keyValues[i], keyValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{record});
        return record;
    }

    /** The property values (name, value, ...) followed by the comma-listed names with the space-listed decimals. */
    public static Object[] decimals(String names, String values, Object... keyValues) {
        List<Object> all = new ArrayList<>(Arrays.asList(keyValues));
        String[] decimals = values.split(" ");
        for (int i = 0; i < decimals.length; i++) {
            all.add(names.split(",")[i]);
            all.add(new BigDecimal(decimals[i]));
        }
        return all.toArray();
    }

    public static BigDecimal dec(String value) {
        return new BigDecimal(value);
    }

    /** A query parameter that carries the parameter object under the key, as the report's filter fills it. */
    public static ReportQueryParam queryParam(String key, Object param) {
        ReportQueryParam queryParam = new ReportQueryParam();
        queryParam.getCustomParam().put(key, param);
        return queryParam;
    }

    /** The view of the report id, queried with the query parameter as the report page does. */
    public static ReportView query(String reportId, ReportQueryParam queryParam) {
        ReportShowParameter show = new ReportShowParameter();
        show.setFormId(reportId);
        show.setQueryParam(queryParam);
        ReportView view = new ReportView(show);
        columns = ReportDataRunner.query(view);
        return view;
    }

    /** The rows of the report view as "v1 v2 ...", the given columns in order; numbers without trailing zeros, base data by name. */
    public static List<String> rows(ReportView view, String... cols) {
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : view.getReportList().getReportModel().getRowData(0, Integer.MAX_VALUE)) {
            List<String> values = new ArrayList<>();
            for (String col : cols) {
                Object value = row.get(col);
                if (value instanceof DynamicObject) {
                    value = ((DynamicObject) value).getString("name");
                } else if (value instanceof BigDecimal) {
                    value = ((BigDecimal) value).stripTrailingZeros().toPlainString();
                }
                values.add(String.valueOf(value));
            }
            rows.add(values.stream().collect(Collectors.joining(" ")));
        }
        return rows;
    }
}
