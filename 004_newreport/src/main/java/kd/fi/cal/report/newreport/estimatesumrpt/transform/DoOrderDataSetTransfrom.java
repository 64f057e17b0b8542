/*
 * Sorts the finished report rows by a column list built from the report settings and the displayed
 * key columns. The list always starts with calorg, costaccount, sumrow, period and periodrow. It
 * then ends in one of three tails: material-group columns with subrow and material, sum key
 * columns with subrow, or material with the displayed dimensions. The top-sum-row setting switches
 * sumrow, periodrow and subrow to descending order.
 */
package kd.fi.cal.report.newreport.estimatesumrpt.transform;

import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.fi.cal.report.newreport.estimatesumrpt.common.EstimateSumRptParam;

/**
 * 报表结果排序
 *  0.按核算组织、成本账簿排序
 *  1.合计行、期间、期间合计行
 *  2.物料及其它显示维度
 */
public class DoOrderDataSetTransfrom implements IDataTransform {

    /**
     * Supplies the top-sum-row and subtotal settings, the sum key columns and the material group
     * fields.
     */
    private EstimateSumRptParam rptParam;

    /**
     * Provides the set of displayed key columns used by the detail ordering.
     */
    private ReportDataCtx ctx;

    public DoOrderDataSetTransfrom(EstimateSumRptParam reportParam, ReportDataCtx ctx){
        this.ctx = ctx;
        this.rptParam = reportParam;
    }

    @Override
    public DataSet doTransform(DataSet dataSet) {
        // 排序整个表
        dataSet = dataSet.orderBy(getOrderCols(rptParam.isTopsumrow(), rptParam.isIsshowsubrow()).split(","));
        return dataSet;
    }


    /**
     * Example: with no top sum row, no subtotals, no material-group subtotals and displayed keys
     * {owner, warehouse}, the result is
     * calorg,costaccount,sumrow,period,periodrow,material,owner,warehouse.
     */
    private String getOrderCols(boolean isTopSumRow, boolean isshowSubRow) {
        Set<String> keyColsSet = ctx.getShowKeyCols();
        Set<String> sumColsSet = rptParam.getSumkeycolSet();
        // 核算组织
        StringBuilder orderCols = new StringBuilder("calorg");

        orderCols.append(",costaccount");

        // Descending order puts rows with higher sumrow values first, so this setting flips where
        // marked rows land relative to the others.
        if (isTopSumRow) {
            orderCols.append(",sumrow desc");
        } else {
            orderCols.append(",sumrow");
        }

        orderCols.append(",period");
        if (isTopSumRow) {
            orderCols.append(",periodrow desc");
        } else {
            orderCols.append(",periodrow");
        }

        // 按物料分组显示小计
        if (rptParam.isIsshowsubrow4MatGroup()){
            // 排序处理物料分组
            if(rptParam.getMgFieldList() != null){
                for (String mgField : rptParam.getMgFieldList()) {
                    orderCols.append(",");
                    orderCols.append(mgField);
                }
            }
            if (isTopSumRow) {
                orderCols.append(",subrow desc");
            } else {
                orderCols.append(",subrow");
            }
            orderCols.append(",material");
            return orderCols.toString();
        }
        // Subtotal ordering uses the sum key columns instead of the displayed keys. The listed
        // dimensions come first in a fixed order, then every sum key column in the set's iteration
        // order, then subrow.
        if(isshowSubRow){
            if (sumColsSet.contains("material")) {
                orderCols.append(",material");
            }
            if (sumColsSet.contains("owner")) {
                orderCols.append(",owner");
            }
            if (sumColsSet.contains("customer")) {
                orderCols.append(",customer");
            }
            if (sumColsSet.contains("storageorgunit")) {
                orderCols.append(",storageorgunit");
            }
            if (sumColsSet.contains("warehousegroup")) {
                orderCols.append(",warehousegroup");
            }
            if (sumColsSet.contains("warehouse")) {
                orderCols.append(",warehouse");
            }
            if (sumColsSet.contains("location")) {
                orderCols.append(",location");
            }
            // 合计展示的是核算维度字段，按照核算维度排序
            for (String sumCol : sumColsSet) {
                orderCols.append(',');
                orderCols.append(sumCol);
            }
            if (isTopSumRow) {
                orderCols.append(",subrow desc");
            } else {
                orderCols.append(",subrow");
            }
            return orderCols.toString();
        }

        // Detail ordering always includes material, then each displayed dimension in a fixed
        // order, including lot, which the subtotal branch does not list.
        orderCols.append(",material");

        if (keyColsSet.contains("owner")) {
            orderCols.append(",owner");
        }

        if (keyColsSet.contains("customer")) {
            orderCols.append(",customer");
        }

        if (keyColsSet.contains("storageorgunit")) {
            orderCols.append(",storageorgunit");
        }
        if (keyColsSet.contains("warehousegroup")) {
            orderCols.append(",warehousegroup");
        }
        if (keyColsSet.contains("warehouse")) {
            orderCols.append(",warehouse");
        }
        if (keyColsSet.contains("location")) {
            orderCols.append(",location");
        }
        if (keyColsSet.contains("lot")) {
            orderCols.append(",lot");
        }
        return orderCols.toString();

    }

}
