/*
 * Static helpers for the stock difference summary report. One runs a pending AlgoX data set in the
 * report's job and reads back the result. The others build the sort order and the select list from
 * the displayed key columns and the show-detail flag.
 */
package kd.fi.cal.report.newreport.stockdiffsumlrpt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bplat.scmc.report.core.ReportDataCtx;

/**
 * 存货差异汇总表工具
 */
public class StockDiffBplatReportUtil {

    /**
     * Period columns, first removed from the displayed keys and then placed where each list needs
     * them.
     */
    private static final List<String> PERIOD_FIELDS = Arrays.asList("year", "month", "periodnumber");

    private static final List<String> COST_ELEMENT_FIELDS = Arrays.asList("costelementnumber", "costelementname",
            "costsubelementnumer", "costsubelementname");

    private static final List<String> AMOUNT_FIELDS = Arrays.asList(
            "periodbeginqty", "periodbeginamount", "periodbegindifferamount", "periodbeginstandardamount",
            "periodinqty", "periodinamount", "periodindifferamount", "periodinstandardamount",
            "periodoutqty", "periodoutamount", "periodoutdifferamount", "periodoutstandardamount",
            "periodendqty", "periodendamount", "periodenddifferamount", "periodendstandardamount");

    /**
     * 在报表的作业中执行到此为止的数据，读出为DataSet
     */
    public static DataSet createDataSet(ReportDataCtx ctx, DataSetX dataSetX) {
        DataSetOutput output = new DataSetOutput(dataSetX.getRowMeta());
        dataSetX.output(output);
        JobSession job = ctx.getCurrentJob();
        // The job is committed with a one-hour limit before the output is read back by its id.
        job.commit(1, TimeUnit.HOURS);
        return job.readDataSet(output.getId());
    }

    /**
     * 无汇总字段时的排序：核算组织、成本账簿、物料，其余显示字段（按名称），期间，展示子项时再按成本要素、子要素。
     */
    public static String getEmptySumKeyOrders(StockDiffGatherSumReportParam reportParam, ReportDataCtx ctx) {
        List<String> orders = new ArrayList<>(16);
        // The TreeSet sorts the remaining key names alphabetically.
        Set<String> keyCols = new TreeSet<>(ctx.getShowKeyCols());
        keyCols.removeAll(PERIOD_FIELDS);
        for (String keyCol : new String[]{"calorg", "costaccount", "material"}) {
            // remove returns true only when the column is shown, so only the shown ones among
            // these three go first, in this fixed order.
            if (keyCols.remove(keyCol)) {
                orders.add(keyCol);
            }
        }
        orders.addAll(keyCols);
        // periodnumber is always added. Example: shown keys year, material, lot and calorg give
        // calorg,material,lot,periodnumber.
        orders.add("periodnumber");
        if (reportParam.isShowdetail()) {
            orders.add("costelementnumber");
            orders.add("costsubelementnumer");
        }
        return String.join(",", orders);
    }

    /**
     * 按期间汇总后的结果字段：显示字段（不含年、月、期间），展示子项时的成本要素字段，年、月、期间，
     * 期初、收入、发出、期末的数量和金额。
     */
    public static String getFinalSelectFields(StockDiffGatherSumReportParam reportParam, ReportDataCtx ctx) {
        Set<String> fields = new LinkedHashSet<>(ctx.getShowKeyCols());
        fields.removeAll(PERIOD_FIELDS);
        if (reportParam.isShowdetail()) {
            fields.addAll(COST_ELEMENT_FIELDS);
        }
        // The period fields are added after the removal, which moves them behind the other
        // displayed fields wherever they were shown.
        fields.addAll(PERIOD_FIELDS);
        fields.addAll(AMOUNT_FIELDS);
        return String.join(",", fields);
    }
}
