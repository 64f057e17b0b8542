package kd.fi.cal.report.newreport.invaccountrpt.handle;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algox.DataSetX;
import kd.bos.algox.GroupbyDataSetX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.fi.cal.report.newreport.invaccountrpt.InvAccountRptParam;
import kd.fi.cal.report.newreport.invaccountrpt.transform.AddSumRowGroupFunction;

/**
 * Report data handle of the inventory and cost accounting quantity report: the rows of the cost records and bills
 * (line type 2) are summed per material and base unit into rows of line type 1, which compare the cost accounting
 * quantities with the inventory quantities; the detail rows stay only when details are shown. The united rows get
 * one total row of the rows of line type 1.
 */
public class InvAccountRptHandle implements IReportDataHandle {
    private InvAccountRptParam rptParam;

    @Override
    public void setupCtx(ReportDataCtx ctx) {
        this.rptParam = (InvAccountRptParam) ctx.getParam(InvAccountRptParam.class.getName());
    }

    @Override
    public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        // 按物料汇总的行，展示明细时保留单据行
        transCollector.add(srcData -> this.rptParam.isShowdetail() ? srcData.union(materialRows(srcData))
                : materialRows(srcData));
        // 添加合计行
        transCollector.add(srcData -> srcData.union(srcData.groupBy(new String[0])
                .reduceGroup(new AddSumRowGroupFunction(srcData.getRowMeta(), this.rptParam))));
    }

    /**
     * 按物料、基本单位汇总各数量，行类型为1，列与明细行相同。
     */
    private static DataSetX materialRows(DataSetX srcData) {
        GroupbyDataSetX sumData = srcData.groupBy("materialnum", "baseunit", "precision");
        List<String> selects = new ArrayList<>();
        for (String field : srcData.getRowMeta().getFieldNames()) {
            if (field.endsWith("qty")) {
                sumData = sumData.sum(field);
                selects.add(field);
            } else if ("linetype".equals(field)) {
                selects.add("1 as linetype");
            } else if ("sumrow".equals(field)) {
                selects.add("0 as sumrow");
            } else {
                selects.add(field);
            }
        }
        return sumData.select(selects.toArray(new String[0]));
    }
}
