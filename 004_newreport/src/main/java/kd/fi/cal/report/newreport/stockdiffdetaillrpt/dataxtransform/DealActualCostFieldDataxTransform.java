/*
 * Corrects amounts and unit prices on actual-cost and standard-cost rows through
 * DealActualCostFieldMapFunction, then narrows the dataset to a fixed column set. That set is the
 * report configuration's big-table columns whose calc type is A, plus the period, date, bill,
 * inflow, outflow, period-end, backup-inflow and identity columns read by later steps. billsrctype
 * always closes the list.
 */
package kd.fi.cal.report.newreport.stockdiffdetaillrpt.dataxtransform;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algox.DataSetX;
import kd.bos.util.StringUtils;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.util.ReportUtil;
import kd.fi.cal.report.newreport.stockdiffdetaillrpt.function.DealActualCostFieldMapFunction;

/**
 * @Description 处理实际成本字段
 */

public class DealActualCostFieldDataxTransform implements IDataXTransform {

    private ReportDataCtx ctx;

    public DealActualCostFieldDataxTransform(ReportDataCtx ctx) {
        this.ctx = ctx;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        //处理实际成本和标准成本正值单的金额和单价问题
        srcData = srcData.map(new DealActualCostFieldMapFunction(srcData.getRowMeta()));
        // Taken from the report configuration, not hard-coded, so changing which columns have calc
        // type A changes what survives this step.
        Set<String> allKeyColsA = ReportUtil.filterBigtableCols(ctx.getReportConf(),
                colConf -> "A".equals(((BigTableColConf) colConf).getCalType())); //取A侧字段
        // A set merges a configured A column that repeats one of the fixed names below, so select
        // never gets it twice. HashSet iteration order is not fixed, so the output column order
        // can vary.
        Set<String> selectStrSet = new HashSet<>(16);
        selectStrSet.addAll(allKeyColsA);
        selectStrSet.add("year");
        selectStrSet.add("period");
        selectStrSet.add("bizdate");
        selectStrSet.add("bookdate");
        selectStrSet.add("audittime");
        selectStrSet.add("isvoucher");

        selectStrSet.add("billno");
        selectStrSet.add("calbilltype");
        selectStrSet.add("billtype");

        selectStrSet.add("periodinqty");
        selectStrSet.add("periodinamount");
        selectStrSet.add("periodindifferamount");
        selectStrSet.add("periodinstandardamount");

        selectStrSet.add("periodoutqty");
        selectStrSet.add("periodoutamount");
        selectStrSet.add("periodoutdifferamount");
        selectStrSet.add("periodoutstandardamount");

        selectStrSet.add("periodendqty");
        selectStrSet.add("periodendamount");
        selectStrSet.add("periodenddifferamount");
        selectStrSet.add("periodendstandardamount");

        selectStrSet.add("unitprice");
        selectStrSet.add("periodinqtybak");
        selectStrSet.add("periodinamountbak");
        selectStrSet.add("periodindifferamountbak");
        selectStrSet.add("periodinstandardamountbak");
        selectStrSet.add("billid");
        selectStrSet.add("bizentityobject");
        selectStrSet.add("entryid");
        selectStrSet.add("srcobject");
        selectStrSet.add("difftype");
        selectStrSet.add("createtype");
        selectStrSet.add("currency");
        selectStrSet.add("baseunit");
        //待处理列
        StringBuilder selectSb = new StringBuilder();
        // Blank names are skipped so the joined string never has an empty entry between commas.
        for(String selectFiled : selectStrSet) {
            if (StringUtils.isBlank(selectFiled)){
                continue;
            }
            selectSb.append(selectFiled);
            selectSb.append(",");
        }
        // Added after the loop so the list ends with a name, not with a trailing comma.
        selectSb.append("billsrctype");
        String selectStr = selectSb.toString();
        srcData = srcData.select(selectStr.split(",")); //丢弃B侧组字段

        return srcData;
    }
}
