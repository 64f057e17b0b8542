/*
 * Rewrites cost record rows with CostRecordFieldUnUnionMapFunction. The map receives the cost
 * account currency map, the currency amount precision map, the local currency id and the amount
 * precision from the report parameters. Only rows that pass the filter string from
 * StockAgeReportUtil.getNoStatisticalFilterStr are kept.
 */
package kd.fi.cal.report.newreport.stockagelrpt.dataxtransform;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportBplatParam;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportUtil;
import kd.fi.cal.report.newreport.stockagelrpt.function.CostRecordFieldUnUnionMapFunction;

public class CostRecordFieldUnUnionDataxTransform implements IDataXTransform {
    private StockAgeReportBplatParam reportParam;
    public CostRecordFieldUnUnionDataxTransform(StockAgeReportBplatParam reportParam) {
        this.reportParam = reportParam;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        srcData = srcData.map(
                new CostRecordFieldUnUnionMapFunction(srcData.getRowMeta(), reportParam.getCostAccountCurrencyMap(),
                        reportParam.getCurrencyAmtprecisionMap(), reportParam.getLocalcurrency().getLong("id"), reportParam.getAmountPrecision()));
        // The filter applies to the mapped rows, so it sees the values the map has written.
        String filterStr = StockAgeReportUtil.getNoStatisticalFilterStr(reportParam);
        srcData = srcData.filter(filterStr);

        return srcData;
    }
}
