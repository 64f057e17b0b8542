/*
 * Sets up the stock age report's source blocks and post-union steps for the report framework. The
 * framework calls setupCtx first, so rptParam is set before modifyBlocks and transFormAfterUnion
 * read it. modifyBlocks gives every block the cost account and calculation organization filter. By
 * source entity, it then adds a book date or period-balance condition and a field mapping
 * transform, choosing the union or non-union variant from one flag computed per call. After the
 * blocks are united, amounts are rounded and total rows are added.
 */
package kd.fi.cal.report.newreport.stockagelrpt.handle;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportBplatParam;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportUtil;
import kd.fi.cal.report.newreport.stockagelrpt.dataxtransform.AddSumClassGroupFieldDataxTransform;
import kd.fi.cal.report.newreport.stockagelrpt.dataxtransform.CalBalPerPeriodEndFieldDataxTransform;
import kd.fi.cal.report.newreport.stockagelrpt.dataxtransform.CalBalancePerPeriodEndFieldDataxTransform;
import kd.fi.cal.report.newreport.stockagelrpt.dataxtransform.CostRecordFieldUnUnionDataxTransform;
import kd.fi.cal.report.newreport.stockagelrpt.dataxtransform.CostRecordFieldUnionDataxTransform;
import kd.fi.cal.report.newreport.stockagelrpt.dataxtransform.CostcostdiffBillFieldUnUnionDataxTransform;
import kd.fi.cal.report.newreport.stockagelrpt.dataxtransform.CostcostdiffBillFieldUnionDataxTransform;
import kd.fi.cal.report.newreport.stockagelrpt.dataxtransform.UpdateUnionFlagDataxTransform;
import kd.fi.cal.report.newreport.stockagelrpt.function.DealDataAmtPrecisonMapFunction;

/**
 * Report data handle of the stock age report: maps the cost records and the standard cost difference
 * bills booked up to the end date and the period-end balances valid in its period (cal_bal, or the
 * old cal_balance) of the selected cost accounts into one layout, rounds the amounts and adds the
 * total rows.
 */
public class StockAgeRptHandle implements IReportDataHandle {
    /**
     * Report parameter read from the context under its own class name; it is null until setupCtx
     * runs.
     */
    private StockAgeReportBplatParam rptParam;

    @Override
    public void setupCtx(ReportDataCtx ctx) {
        // The cast needs the context to hold a StockAgeReportBplatParam under that key.
        this.rptParam = (StockAgeReportBplatParam) ctx.getParam(StockAgeReportBplatParam.class.getName());
    }

    @Override
    public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {
        // 并非所有核算组织都不含差异时，关联标准成本单价，合并标识为1；否则不关联，合并标识为0
        boolean union = !StockAgeReportUtil.isAllContainDifferFalseCalOrg(this.rptParam);
        // Built once before the loop, because it runs a period lookup for each selected cost
        // account. The same filter is shared by the cal_bal and cal_balance blocks.
        QFilter balanceFs = getEndPeriodBalanceFilter();
        for (SrcBlockConf blockConf : blockCollector) {
            // 所选成本账簿、核算组织的数据
            QFilter q = new QFilter("costaccount", "in", this.rptParam.getCostaccountIdSet());
            q.and("calorg", "in", this.rptParam.getCalOrgIdSet());
            // Any filter the block already carries is kept and joined with AND.
            if (blockConf.getDataFs() != null) {
                q.and(blockConf.getDataFs());
            }
            blockConf.setDataFs(q);
            List<IDataXTransform> dataTransform = blockConf.getDataTransform();
            // Entities other than the four named here keep only the account and organization
            // filter and get no transform.
            switch (blockConf.getSrcEntity()) {
                case "cal_costrecord_subentity":
                    // 截止日期前记账的成本记录、差异单
                    q.and("bookdate", "<=", this.rptParam.getEndDate());
                    dataTransform.add(union ? new CostRecordFieldUnionDataxTransform(this.rptParam, ctx)
                        : new CostRecordFieldUnUnionDataxTransform(this.rptParam));
                    break;
                case "cal_stdcostdiffbill":
                    q.and("bookdate", "<=", this.rptParam.getEndDate());
                    dataTransform.add(union ? new CostcostdiffBillFieldUnionDataxTransform(this.rptParam)
                        : new CostcostdiffBillFieldUnUnionDataxTransform(this.rptParam));
                    break;
                case "cal_bal":
                    q.and(balanceFs);
                    dataTransform.add(new CalBalPerPeriodEndFieldDataxTransform(this.rptParam, ctx));
                    // Balance rows get the same union flag, 1 or 0, that chose the transforms for
                    // the cost record and difference bill blocks.
                    dataTransform.add(new UpdateUnionFlagDataxTransform(union ? 1 : 0));
                    break;
                case "cal_balance":
                    q.and(balanceFs);
                    dataTransform.add(new CalBalancePerPeriodEndFieldDataxTransform(this.rptParam, ctx));
                    dataTransform.add(new UpdateUnionFlagDataxTransform(union ? 1 : 0));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 余额的过滤条件：各成本账簿截止日期所在期间（年*100+期间号）有效的余额行，即期间不晚于它、结束期间晚于它的行；
     * 截止日期不在其期间内的成本账簿没有余额。
     */
    private QFilter getEndPeriodBalanceFilter() {
        // Each cost account whose end date falls in a period is OR-ed onto this starting
        // condition. An account with no period adds nothing.
        QFilter filter = new QFilter("id", "=", 0L);
        for (Long costAccountId : this.rptParam.getCostaccountIdSet()) {
            DynamicObject period = PeriodHelper.getPeriodByDate(this.rptParam.getEndDate(), costAccountId);
            if (period != null) {
                // Example: year 5, period 3 gives 503, so a balance row of that account is kept
                // when its period is at most 503 and its endperiod is greater than 503.
                int periodNumber = period.getInt("periodyear") * 100 + period.getInt("periodnumber");
                filter.or(new QFilter("costaccount", "=", costAccountId).and("period", "<=", periodNumber)
                    .and("endperiod", ">", periodNumber));
            }
        }
        return filter;
    }

    @Override
    public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        // 实际金额、标准金额按币别精度舍入
        transCollector.add(srcData -> srcData.map(new DealDataAmtPrecisonMapFunction(srcData.getRowMeta(), "actualamount")));
        // 添加合计行（仅显示合计行时只保留合计行）
        transCollector.add(new AddSumClassGroupFieldDataxTransform(this.rptParam));
    }
}
