package kd.fi.cal.report.newreport;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.conf.ReportConf;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.ReportDataRunner;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;

/**
 * Test runs of the stock reports: source records in the stand-in store, a report configuration,
 * and a handle that hands the report's transforms to the stand-in's report runner, as the
 * platform does with the transforms that the report's configuration binds.
 */
public final class StockReportRuns {

    public static final DataType DEC = DataType.BigDecimalType;

    private StockReportRuns() {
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

    /** Big-table columns, in display order: calc type, data type, comma list of names, repeated. */
    public static ReportConf conf(Object... typedCols) {
        ReportConf conf = new ReportConf();
        for (int i = 0; i < typedCols.length; i += 3) {
            for (String col : ((String) typedCols[i + 2]).split(",")) {
                conf.getBigTableColConf().add(new BigTableColConf(col, (String) typedCols[i], (DataType) typedCols[i + 1]));
            }
        }
        return conf;
    }

    /** A block reading the entity: each listed report column from the same-named property, other decimals 0. */
    public static SrcBlockConf block(ReportConf conf, String entity, String mappedCols, QFilter filter, IDataXTransform... transforms) {
        SrcBlockConf block = new SrcBlockConf();
        block.setSrcEntity(entity);
        block.setDataFs(filter);
        for (String col : mappedCols.split(",")) {
            block.getRepoColSrcColMap().put(col, col);
        }
        for (BigTableColConf col : conf.getBigTableColConf()) {
            if (DEC.equals(col.getDataType()) && !block.getRepoColSrcColMap().containsKey(col.getCol())) {
                block.getDefVals().put(col.getCol(), BigDecimal.ZERO);
            }
        }
        block.getDataTransform().addAll(Arrays.asList(transforms));
        conf.getSrcBlockConf().add(block);
        return block;
    }

    /** Runs the report with the after-union and result transforms. */
    public static DataSet run(ReportDataCtx ctx, List<IDataXTransform> afterUnion, IDataTransform... result) {
        return ReportDataRunner.run(new IReportDataHandle() {
            @Override
            public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
                transCollector.addAll(afterUnion);
            }

            @Override
            public void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {
                transCollector.addAll(Arrays.asList(result));
            }
        }, ctx);
    }

    /** The rows as "v1 v2 ..." of the comma-listed columns; numbers without trailing zeros. */
    public static List<String> rows(DataSet dataSet, String cols) {
        List<String> rows = new ArrayList<>();
        for (Row row : dataSet) {
            StringBuilder text = new StringBuilder();
            for (String col : cols.split(",")) {
                Object value = row.get(col);
                if (value instanceof BigDecimal) {
                    value = ((BigDecimal) value).stripTrailingZeros().toPlainString();
                }
                text.append(text.length() == 0 ? "" : " ").append(value);
            }
            rows.add(text.toString());
        }
        return rows;
    }

    /** Columns "name[:L|:I|:S]", comma-listed: long, integer, text, else decimal. */
    public static RowMeta meta(String cols) {
        List<Field> fields = new ArrayList<>();
        for (String col : cols.split(",")) {
            String[] nameType = col.split(":");
            String type = nameType.length > 1 ? nameType[1] : "";
            fields.add(new Field(nameType[0], type.equals("L") ? DataType.LongType : type.equals("I") ? DataType.IntegerType
                    : type.equals("S") ? DataType.StringType : DEC));
        }
        return new RowMeta(fields.toArray(new Field[0]));
    }

    /** The rows as a DataSetX of the job. */
    public static DataSetX input(JobSession job, RowMeta meta, List<Object[]> rows) {
        return job.fromInput(new DataSetInput(Algo.create(StockReportRuns.class.getName()).createDataSet(rows.iterator(), meta)));
    }

    /** The rows of the DataSetX, read back from its job. */
    public static DataSet read(JobSession job, DataSetX dataSetX) {
        DataSetOutput output = new DataSetOutput(dataSetX.getRowMeta());
        dataSetX.output(output);
        job.commit(1, TimeUnit.MINUTES);
        return job.readDataSet(output.getId());
    }

    public static BigDecimal dec(String value) {
        return new BigDecimal(value);
    }
}
