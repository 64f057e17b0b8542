/*
 * Keeps only rows whose year and period are at or after the report's start period.
 */
package kd.fi.cal.report.newreport.stockdiffdetaillrpt.dataxtransform;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.fi.cal.report.newreport.stockdiffdetaillrpt.StockDiffDetailReportParam;

/**
 * 根据开始期间过滤数据
 */
public class FilterStartPeriodDataxTransform implements IDataTransform {
    public StockDiffDetailReportParam reportParam;

    public FilterStartPeriodDataxTransform(StockDiffDetailReportParam reportParam) {
        this.reportParam = reportParam;
    }

    @Override
    public DataSet doTransform(DataSet srcData) {
        DynamicObject startPeriod = reportParam.getStartPeriod();
        // Folds year and period into one integer so a single comparison orders them: year 7 period
        // 3 gives 703, which is above 612 for year 6 period 12. This holds while period numbers
        // stay below 100.
        int startPeriodNumber = startPeriod.getInt("periodyear")*100+startPeriod.getInt("periodnumber");
        QFilter q = new QFilter("year*100+period", ">=", startPeriodNumber);
        srcData = srcData.filter(q.toString());
        return srcData;
    }
}
