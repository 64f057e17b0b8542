package kd.fi.cal.report.newreport.stockdetailrpt.handle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algox.DataSetX;
import kd.bos.algox.GroupbyDataSetX;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailRptParam;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailUtils;
import kd.fi.cal.report.newreport.stockdetailrpt.formplugin.StockDetailNewRptFormPlugin;
import kd.fi.cal.report.newreport.stockdetailrpt.mapfunction.FinalDataOrderMapFunc;
import kd.fi.cal.report.newreport.stockdetailrpt.reducefunction.FinalDataPriceMapFunc;

/**
 * Report data handle of the stock detail report: every block is filtered by the balance filters that the query
 * plug-in made of the head filters (the cost records have the same field names); the united rows get each period's
 * total, the total and the year totals, their unit prices and line types, and are put in order; the result rows are
 * put into the report's column order.
 */
public class StockDetailRptHandle implements IReportDataHandle {
    private StockDetailRptParam rptParam;
    // 汇总行的业务对象：合计行、期间汇总行（期初、期末等）
    private static final Set<String> color = new HashSet<>(Arrays.asList("total", "period_all_detail"));
    // 汇总行合计的收发数量与金额
    private static final List<String> sumFields = Arrays.asList("periodinqty", "periodinamount", "periodoutqty",
            "periodoutamount");

    @Override
    public void setupCtx(ReportDataCtx ctx) {
        // StockDetailRptQuery reads the parameter under the form plug-in's class name, so it is read the same way.
        this.rptParam = (StockDetailRptParam) ctx.getParam(StockDetailNewRptFormPlugin.class.getName());
    }

    @Override
    public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {
        for (SrcBlockConf blockConf : blockCollector) {
            // 余额表的过滤条件，成本记录字段同名，各取一份
            QFilter balanceFs = blockConf.getDataFs();
            for (QFilter valueFilter : StockDetailUtils.getBalanceHeadFilters(this.rptParam.getValueFilter())) {
                balanceFs = balanceFs == null ? valueFilter : balanceFs.and(valueFilter);
            }
            blockConf.setDataFs(balanceFs);
        }
    }

    @Override
    public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        // 本期合计、累计与年累计行
        transCollector.add(srcData -> srcData.union(sumRows(srcData, "periodTotalName", 0, 2, "year", "period"))
                .union(sumRows(srcData, "totalName", 1, 0)).union(sumRows(srcData, "yearTotalName", 2, 0, "year")));
        // 单价及行类型处理
        transCollector.add(srcData -> srcData.map(new FinalDataPriceMapFunc(srcData.getRowMeta(), color)));
        // 按成本账簿、物料排序：各期间（期初、单据、本期合计、期末），累计，年累计
        transCollector.add(srcData -> srcData.orderBy("costaccount", "material", "ordercol", "year", "period",
                "ordercol_second", "bookdate"));
    }

    /**
     * 汇总行：按成本账簿、物料及给定字段合计收发数量与金额，billtypename为汇总行的标记，单价为0（由单价处理计算），其余字段为空，
     * 列与明细行相同。
     */
    private static DataSetX sumRows(DataSetX srcData, String billTypeName, int orderCol, int orderColSecond,
            String... keys) {
        List<String> groupKeys = new ArrayList<>(Arrays.asList("costaccount", "material"));
        groupKeys.addAll(Arrays.asList(keys));
        GroupbyDataSetX sumData = srcData.groupBy(groupKeys.toArray(new String[0]));
        for (String sumField : sumFields) {
            sumData = sumData.sum(sumField);
        }
        List<String> selects = new ArrayList<>();
        for (String field : srcData.getRowMeta().getFieldNames()) {
            if (groupKeys.contains(field) || sumFields.contains(field)) {
                selects.add(field);
            } else if ("billtypename".equals(field)) {
                selects.add("'" + billTypeName + "' as billtypename");
            } else if ("bizentityobject".equals(field)) {
                selects.add("'period_all_detail' as bizentityobject");
            } else if ("ordercol".equals(field) || "ordercol_second".equals(field)) {
                selects.add(("ordercol".equals(field) ? orderCol : orderColSecond) + " as " + field);
            } else if (field.endsWith("price")) {
                selects.add("0 as " + field);
            } else {
                selects.add("null as " + field);
            }
        }
        return sumData.select(selects.toArray(new String[0]));
    }

    @Override
    public void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {
        // 按报表列顺序输出
        transCollector.add(srcData -> srcData.map(new FinalDataOrderMapFunc(srcData.getRowMeta())));
    }
}
