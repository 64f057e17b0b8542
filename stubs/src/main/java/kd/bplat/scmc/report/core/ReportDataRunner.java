// Part of the platform stand-in: runs a report through its data handle in the framework's order and returns the result rows (see the contract notes for how a run uses it).
package kd.bplat.scmc.report.core;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.conf.ReportConf;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;

public final class ReportDataRunner {

    private ReportDataRunner() {
    }

    /**
     * Runs the report: setupCtx, modifyBlocks and handleBigtableCols; each block of the
     * configuration read from the store and put through its own transforms; the blocks united;
     * transFormAfterUnion's transforms; beforeGroupData; transformResult's transforms on the
     * result; and buildShowColumn, whose columns are put back on the configuration.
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
        DataSetX data = null;
        for (SrcBlockConf block : ctx.getReportConf().getSrcBlockConf()) {
            DataSetX blockData = readBlock(block, cols, ctx);
            for (IDataXTransform transform : block.getDataTransform()) {
                blockData = transform.doTransform(blockData);
            }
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
        DataSet result = job.readDataSet(output.getId());

        List<IDataTransform> resultTransforms = new ArrayList<>();
        handle.transformResult(resultTransforms, ctx);
        for (IDataTransform transform : resultTransforms) {
            result = transform.doTransform(result);
        }
        conf.setColumns(handle.buildShowColumn(conf.getColumns(), ctx));
        return result;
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
