/*
 * Sets up the stock gather summary report's pipeline from the parameter read in setupCtx.
 * modifyBlocks narrows every source block to the chosen cost accounts and orgs. It keeps only the
 * balance block that matches the balance flag, plus two copies of the cost adjustment block, each
 * with a transform attached. Afterwards, the unioned rows are filtered by cost account start
 * period. The quantity and amount filter runs either after the union or on the result, depending
 * on the group-by-period flag.
 */
package kd.fi.cal.report.newreport.stocksumlrpt.handle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.fi.cal.report.newreport.stocksumlrpt.StockGatherSumReportParam;
import kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform.ChangeBalDataDataXTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform.ChangeBalanceDataDataXTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform.FilterCostPeriodsDataxTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform.InConNoinDataxTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform.OnlyShowSumRowDataTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform.OutConNoinDataxTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform.QtyAmountFilterDataxTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform.QtyAmountFilterGroupByPeriodDataTransform;

/**
 * Report data handle of the stock gather summary report: spreads the balances of the balance
 * table in use over the report periods, hedges the allocated adjustments, drops the periods before
 * each cost account's start and applies the display options.
 */
public class StockGatherSumRptHandle implements IReportDataHandle {
    private StockGatherSumReportParam rptParam;

    @Override
    public void setupCtx(ReportDataCtx ctx) {
        this.rptParam = (StockGatherSumReportParam) ctx.getParam(StockGatherSumReportParam.class.getName());
    }

    @Override
    public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {
        // The flags are read once, outside the loop, and each balance and adjustment transform
        // gets the same two.
        boolean showdetail = rptParam.isShowdetail();
        boolean costsubelementHasTotal = rptParam.isCostsubelementHasTotal();
        List<SrcBlockConf> resultBlocks = new ArrayList<>(16);
        for (SrcBlockConf blockConf : blockCollector) {
            // 所选成本账簿、核算组织的数据
            QFilter q = new QFilter("costaccount", "in", rptParam.getCostaccountIdSet());
            q.and("calorg", "in", rptParam.getCalorgIdSet());
            if (blockConf.getDataFs() != null) {
                q.and(blockConf.getDataFs());
            }
            // The return values of and are ignored, so the code relies on and extending q itself.
            // This is also how the period bounds added later for adjustment bills reach the filter
            // set here.
            blockConf.setDataFs(q);
            String srcEntity = blockConf.getSrcEntity();
            // 新余额表或旧余额表，只取在用的一个
            if (rptParam.isNewBalanceFlag() && "cal_bal".equals(srcEntity)) {
                blockConf.getDataTransform().add(new ChangeBalDataDataXTransform(ctx, rptParam.getPeriodNumberList(),
                    showdetail, costsubelementHasTotal));
                resultBlocks.add(blockConf);
            } else if (!rptParam.isNewBalanceFlag() && "cal_balance".equals(srcEntity)) {
                blockConf.getDataTransform().add(new ChangeBalanceDataDataXTransform(ctx, showdetail,
                    rptParam.getPeriodNumberList(), costsubelementHasTotal));
                resultBlocks.add(blockConf);
            } else if ("cal_costadjustbill".equals(srcEntity)) {
                // 报表期间（年*100+期间号）的调整单
                List<Integer> periods = rptParam.getPeriodNumberList();
                // Collections.min and max throw on an empty list, so the period list must hold at
                // least one period. Example: periods 202402 and 202403 keep adjustment bills whose
                // period year*100+number lies between 202402 and 202403.
                q.and(QFilter.of("period.periodyear*100+period.periodnumber >= ?", Collections.min(periods)));
                q.and(QFilter.of("period.periodyear*100+period.periodnumber <= ?", Collections.max(periods)));
                // 已分摊调整：补入库、补传出的对冲数据
                addBlockConf(new InConNoinDataxTransform(ctx, showdetail, costsubelementHasTotal), blockConf, resultBlocks);
                addBlockConf(new OutConNoinDataxTransform(ctx, showdetail, costsubelementHasTotal), blockConf, resultBlocks);
            }
        }
        ctx.getReportConf().setSrcBlockConf(resultBlocks);
    }

    @Override
    public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        // 按成本账簿启用期间过滤
        transCollector.add(new FilterCostPeriodsDataxTransform(this.rptParam, ctx));
        // 数量金额显示条件，按期间汇总时在结果上过滤
        if (!rptParam.isGroupByPeriod()) {
            transCollector.add(new QtyAmountFilterDataxTransform(this.rptParam, ctx));
        }
    }

    @Override
    public void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {
        if (rptParam.isGroupByPeriod()) {
            transCollector.add(new QtyAmountFilterGroupByPeriodDataTransform(this.rptParam, ctx));
        }
        // 仅显示合计行
        if (rptParam.isOnlyShowSumRow()) {
            transCollector.add(new OnlyShowSumRowDataTransform());
        }
    }

    /**
     * A copy of the source block whose rows the transform turns into one kind of data.
     */
    private void addBlockConf(IDataXTransform transform, SrcBlockConf blockConf, List<SrcBlockConf> resultBlocks) {
        // The copy takes the block's defaults, column maps, entity, type and filter, but none of
        // its data transforms.
        SrcBlockConf srcBlockConf = new SrcBlockConf();
        srcBlockConf.setDefVals(blockConf.getDefVals());
        srcBlockConf.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap());
        srcBlockConf.setRepoColSrcColMap(blockConf.getRepoColSrcColMap());
        srcBlockConf.setSrcEntity(blockConf.getSrcEntity());
        srcBlockConf.setType(blockConf.getType());
        srcBlockConf.setDataFs(blockConf.getDataFs());
        srcBlockConf.getDataTransform().add(transform);
        resultBlocks.add(srcBlockConf);
    }
}
