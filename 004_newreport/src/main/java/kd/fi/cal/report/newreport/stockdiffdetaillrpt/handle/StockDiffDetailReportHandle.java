/*
 * Sets up the stock difference detail report's blocks and transforms for the report framework. The
 * framework calls setupCtx first, so reportParam is available to the other methods. modifyBlocks
 * replaces each block's filter with the bill filter, and adds a field mapping transform only for
 * the cost record and cost adjustment entities. The later steps run first on the united rows and
 * then on the result rows, in the order they are added to each list.
 */
package kd.fi.cal.report.newreport.stockdiffdetaillrpt.handle;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.fi.cal.report.newreport.stockdiffdetaillrpt.StockDiffDetailBplatReportUtil;
import kd.fi.cal.report.newreport.stockdiffdetaillrpt.StockDiffDetailReportParam;
import kd.fi.cal.report.newreport.stockdiffdetaillrpt.dataxtransform.CalPeriodEndDataxTransform;
import kd.fi.cal.report.newreport.stockdiffdetaillrpt.dataxtransform.CostAdjustSelectsFieldUnionDataxTransform;
import kd.fi.cal.report.newreport.stockdiffdetaillrpt.dataxtransform.CostRecordSelectsFieldUnionDataxTransform;
import kd.fi.cal.report.newreport.stockdiffdetaillrpt.dataxtransform.DealActualCostFieldDataxTransform;
import kd.fi.cal.report.newreport.stockdiffdetaillrpt.dataxtransform.FilterByAllZeroConditionDataxTransform;
import kd.fi.cal.report.newreport.stockdiffdetaillrpt.dataxtransform.FilterStartPeriodDataxTransform;
import kd.fi.cal.report.newreport.stockdiffdetaillrpt.dataxtransform.GetPeriodBeginDataxTransform;

/**
 * Report data handle of the stock difference detail report: the cost record and cost adjustment blocks fill the
 * in and out columns, the united rows get their actual costs and each period's opening row, and the result rows
 * carry the running period-end balances from the start period on.
 */
public class StockDiffDetailReportHandle implements IReportDataHandle {
    /**
     * Read from the context under its own class name; it is null until setupCtx runs.
     */
    private StockDiffDetailReportParam reportParam;

    @Override
    public void setupCtx(ReportDataCtx ctx) {
        // The cast needs the context to hold a StockDiffDetailReportParam under that key.
        this.reportParam = (StockDiffDetailReportParam) ctx.getParam(StockDiffDetailReportParam.class.getName());
    }

    @Override
    public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {
        // The new filter replaces whatever filter the block had. Its material condition uses the
        // block's source column that maps to the report's material column.
        for (SrcBlockConf blockConf : blockCollector) {
            // 查询期间内所选核算组织、成本账簿和物料的单据；期初取自余额表
            blockConf.setDataFs(StockDiffDetailBplatReportUtil.getBillFilter(this.reportParam,
                    blockConf.getRepoColSrcColMap().get("material")));
            String srcEntity = blockConf.getSrcEntity();
            if ("cal_costrecord_subentity".equals(srcEntity)) {
                // 成本记录
                blockConf.getDataTransform().add(new CostRecordSelectsFieldUnionDataxTransform());
            } else if ("cal_costadjust_subentity".equals(srcEntity)) {
                // 成本调整单，业务类型取单据生成方式的下拉项名称
                IDataEntityProperty createType = EntityMetadataCache.getDataEntityType(srcEntity)
                        .getProperty("createtype");
                List<ValueMapItem> comboItems = createType instanceof ComboProp
                        ? ((ComboProp) createType).getComboItems() : new ArrayList<>(0);
                blockConf.getDataTransform().add(new CostAdjustSelectsFieldUnionDataxTransform(comboItems));
            }
        }
    }

    @Override
    public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        // 实际成本 = 标准成本 + 差异
        transCollector.add(new DealActualCostFieldDataxTransform(ctx));
        // 不显示全部出入库为0的记录
        if (this.reportParam.isNoShowZeroInOut()) {
            transCollector.add(new FilterByAllZeroConditionDataxTransform());
        }
        // 每月零数据生成
        transCollector.add(new GetPeriodBeginDataxTransform(ctx, this.reportParam));
    }

    @Override
    public void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {
        // 计算期末数和期末金额
        transCollector.add(new CalPeriodEndDataxTransform(this.reportParam));
        // 根据开始期间过滤数据
        transCollector.add(new FilterStartPeriodDataxTransform(this.reportParam));
    }
}
