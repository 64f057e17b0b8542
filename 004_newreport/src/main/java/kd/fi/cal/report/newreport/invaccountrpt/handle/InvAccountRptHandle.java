package kd.fi.cal.report.newreport.invaccountrpt.handle;

import java.util.List;

import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.fi.cal.report.newreport.invaccountrpt.InvAccountRptParam;
import kd.fi.cal.report.newreport.invaccountrpt.transform.AddSumRowGroupFunction;

/**
 * Report data handle of the inventory and cost accounting quantity report: the united rows get one total row of
 * all rows (of the rows of line type 1 when details are shown).
 */
public class InvAccountRptHandle implements IReportDataHandle {
    private InvAccountRptParam rptParam;

    @Override
    public void setupCtx(ReportDataCtx ctx) {
        this.rptParam = (InvAccountRptParam) ctx.getParam(InvAccountRptParam.class.getName());
    }

    @Override
    public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        // 添加合计行
        transCollector.add(srcData -> srcData.union(srcData.groupBy(new String[0])
                .reduceGroup(new AddSumRowGroupFunction(srcData.getRowMeta(), this.rptParam))));
    }
}
