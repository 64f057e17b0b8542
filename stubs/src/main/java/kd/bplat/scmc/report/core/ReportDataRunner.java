// Part of the platform stand-in: the host's part of a report query (the report's configuration, query plug-in and
// handle) and the run of a report through its data handle in the framework's order.
package kd.bplat.scmc.report.core;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.impl.Table;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.conf.ReportConf;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.tpl.AbstractReportQuery;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;

public final class ReportDataRunner {

    private ReportDataRunner() {
    }

    /**
     * The host's part of a query, as the report page does it when the user queries the report that the view shows
     * (its form id is the report id, its show parameter carries the query parameter). The page's report plug-ins get
     * the query parameter first (beforeQuery). The report's configuration is read from the classpath resource
     * reportconf/&lt;report id&gt;.properties; its query plug-in (the framework's
     * plain one when it names none) adjusts the query parameter; the handle that it names runs the report. The rows
     * land in the view's list model as records of the report's entity, and the shown columns are returned.
     */
    public static List<AbstractReportColumn> query(ReportView view) {
        String reportId = view.getFormShowParameter().getFormId();
        Map<String, String> settings = new HashMap<>();
        ReportConf conf = readConf(reportId, settings);
        for (BigTableColConf col : conf.getBigTableColConf()) {
            ReportColumn column = new ReportColumn();
            column.setFieldKey(col.getCol());
            conf.getColumns().add(column);
        }
        ReportListModel listModel = view.getReportList().getReportModel();
        view.beforeQuery(listModel.getReportQueryParam());
        AbstractReportQuery query = settings.containsKey("query") ? newInstance(settings.get("query"))
                : new AbstractReportQuery() {
                };
        query.setQueryParam(listModel.getReportQueryParam());
        ReportQueryParam queryParam = query.getQueryParam();
        ReportDataCtx ctx = new ReportDataCtx(conf, queryParam);
        if (settings.containsKey("showkeycols")) {
            ctx.setShowKeyCols(new LinkedHashSet<>(Arrays.asList(settings.get("showkeycols").split(","))));
        }
        if (settings.containsKey("sumkeycols")) {
            ctx.setSumKeyCols(new LinkedHashSet<>(Arrays.asList(settings.get("sumkeycols").split(","))));
        }
        if (settings.containsKey("groupplans")) {
            List<Set<String>> groupPlans = new ArrayList<>();
            for (String plan : settings.get("groupplans").split(";")) {
                groupPlans.add(new LinkedHashSet<>(Arrays.asList(plan.split(","))));
            }
            ctx.setGroupPlans(groupPlans);
        }
        DataSet result = run(newInstance(settings.get("handle")), ctx);
        DynamicObjectCollection rows = new DynamicObjectCollection();
        String[] names = result.getRowMeta().getFieldNames();
        for (Row row : result) {
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject(reportId);
            for (String name : names) {
                record.set(name, row.get(name));
            }
            rows.add(record);
        }
        listModel.setReportQueryParam(queryParam);
        listModel.setRowData(rows);
        return conf.getColumns();
    }

    /**
     * Reads a report configuration, line by line: "handle=", "query=", "showkeycols=" and "sumkeycols=" (comma lists)
     * and "groupplans=" (comma lists joined by ';') go to the settings; "col.&lt;name&gt;=&lt;calc type&gt;:&lt;data type&gt;"
     * adds a big-table column; "block=&lt;entity&gt;" starts a source block, and the lines after it give its
     * "block.filter=" (a filter expression), "block.map.&lt;col&gt;=" (the source path of a column) and
     * "block.def.&lt;col&gt;=" (a default value of the column's data type).
     */
    private static ReportConf readConf(String reportId, Map<String, String> settings) {
        List<String[]> lines = EntityStore.readProperties("reportconf/" + reportId + ".properties");
        if (lines == null) {
            throw new IllegalArgumentException("No configuration of report " + reportId);
        }
        ReportConf conf = new ReportConf();
        Map<String, DataType> types = new HashMap<>();
        SrcBlockConf block = null;
        for (String[] keyValue : lines) {
            String key = keyValue[0], value = keyValue[1];
            if (key.startsWith("col.")) {
                String[] calType = value.split(":");
                DataType type = dataType(calType[1]);
                types.put(key.substring(4), type);
                conf.getBigTableColConf().add(new BigTableColConf(key.substring(4), calType[0], type));
            } else if (key.equals("block")) {
                block = new SrcBlockConf();
                block.setSrcEntity(value);
                conf.getSrcBlockConf().add(block);
            } else if (key.equals("block.filter")) {
                block.setDataFs(QFilter.of(value));
            } else if (key.startsWith("block.map.")) {
                block.getRepoColSrcColMap().put(key.substring(10), value);
            } else if (key.startsWith("block.def.")) {
                String col = key.substring(10);
                block.getDefVals().put(col, defValue(types.get(col), value));
            } else {
                settings.put(key, value);
            }
        }
        return conf;
    }

    private static DataType dataType(String name) {
        switch (name) {
            case "long":
                return DataType.LongType;
            case "integer":
                return DataType.IntegerType;
            case "decimal":
                return DataType.BigDecimalType;
            case "boolean":
                return DataType.BooleanType;
            case "date":
                return DataType.DateType;
            default:
                return DataType.StringType;
        }
    }

    private static Object defValue(DataType type, String value) {
        if (type == DataType.LongType) {
            return Long.valueOf(value);
        } else if (type == DataType.IntegerType) {
            return Integer.valueOf(value);
        } else if (type == DataType.BigDecimalType) {
            return new BigDecimal(value);
        } else if (type == DataType.BooleanType) {
            return Boolean.valueOf(value);
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    private static <T> T newInstance(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + className, e);
        }
    }

    /**
     * Runs the report: setupCtx, modifyBlocks and handleBigtableCols; each block of the
     * configuration read from the store and put through its own transforms; the blocks united;
     * transFormAfterUnion's transforms; beforeGroupData and the total rows of the grouping;
     * transformResult's transforms on the result; and buildShowColumn, whose columns are put back
     * on the configuration.
     */
    public static DataSet run(IReportDataHandle handle, ReportDataCtx ctx) {
        ReportConf conf = ctx.getReportConf();
        handle.setupCtx(ctx);
        handle.modifyBlocks(conf.getSrcBlockConf(), ctx);
        Set<String> repoColFilter = new LinkedHashSet<>();
        handle.handleBigtableCols(repoColFilter, ctx);
        List<BigTableColConf> cols = new ArrayList<>();
        for (BigTableColConf col : conf.getBigTableColConf()) {
            if (repoColFilter.isEmpty() || repoColFilter.contains(col.getCol())) {
                cols.add(col);
            }
        }

        // The handle may have put new blocks on the configuration, so they are read from there.
        String[] colNames = cols.stream().map(BigTableColConf::getCol).toArray(String[]::new);
        DataSetX data = null;
        for (SrcBlockConf block : ctx.getReportConf().getSrcBlockConf()) {
            DataSetX blockData = readBlock(block, cols, ctx);
            for (IDataXTransform transform : block.getDataTransform()) {
                blockData = transform.doTransform(blockData);
            }
            // The blocks are united by column name: each keeps the columns that were read, in their order.
            blockData = blockData.select(colNames);
            data = data == null ? blockData : data.union(blockData);
        }

        List<IDataXTransform> afterUnion = new ArrayList<>();
        handle.transFormAfterUnion(afterUnion, ctx);
        for (IDataXTransform transform : afterUnion) {
            data = transform.doTransform(data);
        }
        handle.beforeGroupData(ctx);

        DataSetOutput output = new DataSetOutput(data.getRowMeta());
        data.output(output);
        JobSession job = ctx.getCurrentJob();
        job.commit(1, TimeUnit.HOURS);
        DataSet result = addTotalRows(job.readDataSet(output.getId()), ctx);

        List<IDataTransform> resultTransforms = new ArrayList<>();
        handle.transformResult(resultTransforms, ctx);
        for (IDataTransform transform : resultTransforms) {
            result = transform.doTransform(result);
        }
        conf.setColumns(handle.buildShowColumn(conf.getColumns(), ctx));
        return result;
    }

    /**
     * The total rows of the framework's grouping, in its plainest form: one row for each value of the sum key columns
     * (linetype 1) and one for each value of each group plan's columns (linetype 3 for the first plan, 4 for the
     * next, ...), holding those columns and the sums of the decimal big-table columns, after the rows of the data.
     * Where the data has no linetype column, one is added, 0 on its rows. Without sum key columns and group plans the
     * data stays as it is.
     */
    private static DataSet addTotalRows(DataSet data, ReportDataCtx ctx) {
        List<Set<String>> plans = new ArrayList<>();
        List<Integer> lineTypes = new ArrayList<>();
        if (ctx.getSumKeyCols() != null && !ctx.getSumKeyCols().isEmpty()) {
            plans.add(ctx.getSumKeyCols());
            lineTypes.add(1);
        }
        for (int i = 0; ctx.getGroupPlans() != null && i < ctx.getGroupPlans().size(); i++) {
            plans.add(ctx.getGroupPlans().get(i));
            lineTypes.add(3 + i);
        }
        if (plans.isEmpty()) {
            return data;
        }
        RowMeta meta = data.getRowMeta();
        List<Field> fields = new ArrayList<>(Arrays.asList(meta.getFields()));
        int lineType = meta.getFieldIndex("linetype", false);
        if (lineType < 0) {
            lineType = fields.size();
            fields.add(new Field("linetype", DataType.IntegerType));
        }
        List<Integer> sumIndexes = new ArrayList<>();
        for (BigTableColConf col : ctx.getReportConf().getBigTableColConf()) {
            int index = meta.getFieldIndex(col.getCol(), false);
            if (index >= 0 && DataType.BigDecimalType.equals(col.getDataType())) {
                sumIndexes.add(index);
            }
        }
        List<Object[]> rows = new ArrayList<>();
        for (Row row : data) {
            Object[] values = new Object[fields.size()];
            for (int i = 0; i < fields.size(); i++) {
                values[i] = i < meta.getFieldCount() ? row.get(i) : 0;
            }
            rows.add(values);
        }
        List<Object[]> totals = new ArrayList<>();
        for (int plan = 0; plan < plans.size(); plan++) {
            Map<List<Object>, Object[]> planTotals = new LinkedHashMap<>();
            for (Object[] row : rows) {
                List<Object> key = new ArrayList<>();
                for (String col : plans.get(plan)) {
                    key.add(row[meta.getFieldIndex(col, true)]);
                }
                Object[] total = planTotals.get(key);
                if (total == null) {
                    total = new Object[fields.size()];
                    for (String col : plans.get(plan)) {
                        total[meta.getFieldIndex(col, true)] = row[meta.getFieldIndex(col, true)];
                    }
                    for (int index : sumIndexes) {
                        total[index] = BigDecimal.ZERO;
                    }
                    total[lineType] = lineTypes.get(plan);
                    planTotals.put(key, total);
                }
                for (int index : sumIndexes) {
                    BigDecimal value = Table.toBigDecimal(row[index]);
                    if (value != null) {
                        total[index] = ((BigDecimal) total[index]).add(value);
                    }
                }
            }
            totals.addAll(planTotals.values());
        }
        rows.addAll(totals);
        return Algo.create(ReportDataRunner.class.getName()).createDataSet(rows.iterator(), new RowMeta(fields.toArray(new Field[0])));
    }

    /**
     * Reads the block's source entity with the block's filter and the fixed filters. Each column
     * is read from its mapped source path, or else filled from the block's default value, and the
     * columns come out in configuration order, so that all blocks can be united.
     */
    private static DataSetX readBlock(SrcBlockConf block, List<BigTableColConf> cols, ReportDataCtx ctx) {
        StringBuilder selectFields = new StringBuilder();
        List<Field> defFields = new ArrayList<>();
        List<Object> defValues = new ArrayList<>();
        String[] colNames = new String[cols.size()];
        for (int i = 0; i < cols.size(); i++) {
            BigTableColConf col = cols.get(i);
            String name = col.getCol();
            colNames[i] = name;
            String srcCol = block.getRepoColFullSrcColMap().get(name);
            if (srcCol == null) {
                srcCol = block.getRepoColSrcColMap().get(name);
            }
            if (srcCol != null) {
                if (selectFields.length() > 0) {
                    selectFields.append(',');
                }
                selectFields.append(srcCol).append(" as ").append(name);
            } else {
                Object defVal = block.getDefVals().get(name);
                defFields.add(new Field(name, col.getDataType() != null ? col.getDataType() : typeOf(defVal)));
                defValues.add(defVal);
            }
        }
        List<QFilter> filters = new ArrayList<>();
        if (block.getDataFs() != null) {
            filters.add(block.getDataFs());
        }
        if (ctx.getFixedFs() != null) {
            filters.addAll(ctx.getFixedFs());
        }
        OrmInput input = new OrmInput(ReportDataRunner.class.getName(), block.getSrcEntity(), selectFields.toString(),
                filters.toArray(new QFilter[0]));
        DataSetX blockData = ctx.getCurrentJob().fromInput(input);
        if (!defFields.isEmpty()) {
            blockData = blockData.addFields(defFields.toArray(new Field[0]), defValues.toArray());
        }
        return blockData.select(colNames);
    }

    private static DataType typeOf(Object value) {
        if (value instanceof BigDecimal) {
            return DataType.BigDecimalType;
        } else if (value instanceof Long) {
            return DataType.LongType;
        } else if (value instanceof Integer) {
            return DataType.IntegerType;
        } else if (value instanceof Boolean) {
            return DataType.BooleanType;
        } else if (value instanceof Date) {
            return DataType.DateType;
        }
        return DataType.StringType;
    }
}
