// Stand-in for the platform class kd.bplat.scmc.report.core.tpl.IReportDataHandle: the hooks through which a report adjusts a run; ReportDataRunner calls them in the framework's order.
package kd.bplat.scmc.report.core.tpl;

import java.util.List;
import java.util.Set;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;

public interface IReportDataHandle {

    /**
     * First hook of a run, before any block is read.
     */
    default void setupCtx(ReportDataCtx ctx) {
    }

    /**
     * Gets the configured source blocks. A handle may change this list or put a new one on the
     * report configuration; the run reads the blocks from the configuration afterwards.
     */
    default void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {
    }

    /**
     * Collects the big-table columns that the blocks read. When nothing is collected, every
     * configured column is read.
     */
    default void handleBigtableCols(Set<String> repoColFilter, ReportDataCtx ctx) {
    }

    /**
     * Collects the transforms that run, in order, on the united block data.
     */
    default void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
    }

    /**
     * Collects the transforms that run, in order, on the result data.
     */
    default void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {
    }

    default void beforeGroupData(ReportDataCtx ctx) {
    }

    /**
     * Returns the columns to show, built from the configured report columns.
     */
    default List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
        return cols;
    }
}
