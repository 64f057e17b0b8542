/*
 * Plugs into the report framework in its call order. setupCtx reads the summary parameter and adds
 * the sum key columns to the show keys. modifyBlocks replaces each cost record sub-entity source
 * block with five filtered copies flagged periodOut, periodWF, beforePDOut, beforePDWF and
 * periodInit. transFormAfterUnion queues the before-period, roll-forward, total-row and price
 * transforms in that order, and transformResult adds sorting. The parameter field is set in
 * setupCtx and read by every later step, so setupCtx must run first.
 */
package kd.fi.cal.report.newreport.estimatesumrpt.handle;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.fi.cal.report.newreport.estimatedtlrpt.EstimateDtlRptHelper;
import kd.fi.cal.report.newreport.estimatesumrpt.common.EstimateSumRptParam;
import kd.fi.cal.report.newreport.estimatesumrpt.transform.AddSumRowDataxTransfrom;
import kd.fi.cal.report.newreport.estimatesumrpt.transform.AfterUnionDataxTransform;
import kd.fi.cal.report.newreport.estimatesumrpt.transform.AllBolckDataXTransform;
import kd.fi.cal.report.newreport.estimatesumrpt.transform.BeforePeriodDataxTransform;
import kd.fi.cal.report.newreport.estimatesumrpt.transform.CalPriceDataXTransform;
import kd.fi.cal.report.newreport.estimatesumrpt.transform.DoOrderDataSetTransfrom;

/**
 * Report data handle of the sales estimate summary report: splits the cost record source block
 * into one block per data kind, sums them per period with rolled balances, adds total rows and
 * prices, and sorts the result.
 */
public class SaleEstimateSumRptHandle implements IReportDataHandle {
    /**
     * Set in setupCtx; null until then.
     */
    private EstimateSumRptParam rptParam;

    @Override
    public void setupCtx(ReportDataCtx ctx) {
        this.rptParam = (EstimateSumRptParam) ctx.getParam(EstimateSumRptParam.class.getName());
        // 汇总维度加入显示维度，各维度值分别滚算期末结存
        ctx.getShowKeyCols().addAll(rptParam.getSumkeycolSet());
    }

    @Override
    public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {
        List<SrcBlockConf> resultBlocks = new ArrayList<>(16);
        for (SrcBlockConf blockConf : blockCollector) {
            // Only the generated copies go into the new list, so source blocks of any other entity
            // are dropped. With no cost record block, the report gets no blocks at all.
            if ("cal_costrecord_subentity".equals(blockConf.getSrcEntity())) {
                int start = rptParam.getStartPeriodNumber();
                // The same start and end numbers yield two id sets that differ only in the last
                // flag; the second set feeds the two before-period blocks.
                Set<Long> periodIds = EstimateDtlRptHelper.getPeriodIds(start, rptParam.getEndPeriodNumber(), true);
                Set<Long> beforeIds = EstimateDtlRptHelper.getPeriodIds(start, rptParam.getEndPeriodNumber(), false);
                // 所选成本账簿已审核的销售或采购单据
                QFilter baseQ = new QFilter("costaccount", "in", rptParam.getCostAccountIdSet());
                // The business entity list is chosen by isSale, which is the only point where the
                // purchase subclass differs.
                baseQ.and("bizentityobject", "in", EstimateDtlRptHelper.getBizEntities(isSale()));
                baseQ.and("billstatus", "=", "C");
                // 本期出库、本期回冲、往期出库、往期回冲、初始化数据
                addBlockConf(baseQ.copy().and("isinitbill", "=", false).and("period", "in", periodIds), "periodOut",
                    blockConf, resultBlocks);
                // copy() gives each block its own filter, because and() appends to the filter it
                // is called on; this block filters on write-off period alone, with no isinitbill
                // condition.
                addBlockConf(baseQ.copy().and("writeoffperiod", "in", periodIds), "periodWF", blockConf, resultBlocks);
                addBlockConf(baseQ.copy().and("period", "in", beforeIds), "beforePDOut", blockConf, resultBlocks);
                // Both the bill's period and its write-off period must lie among the before-period
                // ids.
                addBlockConf(baseQ.copy().and("period", "in", beforeIds).and("writeoffperiod", "in", beforeIds),
                    "beforePDWF", blockConf, resultBlocks);
                addBlockConf(baseQ.copy().and("isinitbill", "=", true), "periodInit", blockConf, resultBlocks);
            }
        }
        // Replaces the configured block list with the generated copies.
        ctx.getReportConf().setSrcBlockConf(resultBlocks);
    }

    /**
     * Whether the report shows sales bills; the purchase report's handle shows purchase bills.
     */
    protected boolean isSale() {
        return true;
    }

    /**
     * The order of adding is the order of running: the price step comes after the total rows are
     * added, so it sees those rows as well.
     */
    @Override
    public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        // 往期数据处理
        transCollector.add(new BeforePeriodDataxTransform(this.rptParam));
        // 补全期间并计算期末结存
        transCollector.add(new AfterUnionDataxTransform(this.rptParam, ctx));
        // 添加合计行
        transCollector.add(new AddSumRowDataxTransfrom(this.rptParam, ctx));
        // 单价字段处理
        transCollector.add(new CalPriceDataXTransform(this.rptParam));
    }

    @Override
    public void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {
        // Sorting runs on the final result, after every dataset transform above.
        transCollector.add(new DoOrderDataSetTransfrom(this.rptParam, ctx));
    }

    /**
     * A copy of the source block with its own filter, whose rows the block flag marks as one data kind.
     */
    private void addBlockConf(QFilter q, String blockFlag, SrcBlockConf blockConf, List<SrcBlockConf> resultBlocks) {
        // Only the settings listed here are carried over from the source block; any other setting
        // keeps the new object's default.
        SrcBlockConf srcBlockConf = new SrcBlockConf();
        srcBlockConf.setDefVals(blockConf.getDefVals());
        srcBlockConf.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap());
        srcBlockConf.setRepoColSrcColMap(blockConf.getRepoColSrcColMap());
        srcBlockConf.setSrcEntity(blockConf.getSrcEntity());
        srcBlockConf.setType(blockConf.getType());
        // The source block's own filter is ANDed onto q, so each copy keeps it alongside its
        // block-specific conditions.
        if (blockConf.getDataFs() != null) {
            q.and(blockConf.getDataFs());
        }
        srcBlockConf.setDataFs(q);
        // Each copy's transform is built with its own block flag, which is the only thing that
        // sets the five otherwise identical copies apart.
        srcBlockConf.getDataTransform().add(new AllBolckDataXTransform(this.rptParam, blockFlag));
        srcBlockConf.setAllowNotMatch(true);
        resultBlocks.add(srcBlockConf);
    }
}
