/*
 * Turns period movements into running period-end balances. Rows are first sorted into time order
 * inside each calorg, costaccount and material. Each row's end quantity, actual amount, difference
 * amount and standard amount is then the previous row's end value plus this row's backup inflow
 * minus its outflow. The sum starts again from zero whenever the three keys change.
 */
package kd.fi.cal.report.newreport.stockdiffdetaillrpt.dataxtransform;

import kd.bos.algo.DataSet;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.fi.cal.report.newreport.stockdiffdetaillrpt.StockDiffDetailBplatReportUtil;
import kd.fi.cal.report.newreport.stockdiffdetaillrpt.StockDiffDetailReportParam;

/**
 * 计算期末数和期末金额
 */
public class CalPeriodEndDataxTransform implements IDataTransform {

    private StockDiffDetailReportParam reportParam;

    public CalPeriodEndDataxTransform(StockDiffDetailReportParam reportParam) {
        this.reportParam = reportParam;
    }


    @Override
    public DataSet doTransform(DataSet srcData) {

        // PreRowValue reads the row physically above, so this sort must keep each
        // calorg/costaccount/material together and in time order. Within a period, ordercol_second
        // ranks rows before the dates are compared.
        srcData = srcData.orderBy(new String[]{"calorg", "costaccount", "material", "year", "period", "ordercol_second",
                "bookdate", "audittime", "billno desc", "entryid asc"}); //按时间顺序排序

        // Example: previous periodendqty 10, periodinqtybak 0 and periodoutqty 4 give 6 for a row
        // of the same material. A first row of a new material gets periodinqtybak minus
        // periodoutqty. Splitting on commas works because the CASE expressions hold no commas.
        srcData = srcData.select((StockDiffDetailBplatReportUtil.getTempSelects(reportParam) +
                ",case when PreRowValue(calorg) = calorg and PreRowValue(costaccount) = costaccount and " +
                "PreRowValue(material) = material then PreRowValue(periodendqty) + periodinqtybak - periodoutqty else " +
                "periodinqtybak - periodoutqty end periodendqty," +
                "case when  PreRowValue(calorg) = calorg and PreRowValue(costaccount) = costaccount and " +
                "PreRowValue(material) = material then PreRowValue(periodendamount) + periodinamountbak - periodoutamount else " +
                "periodinamountbak - periodoutamount end periodendamount," +
                "case when  PreRowValue(calorg) = calorg and PreRowValue(costaccount) = costaccount and " +
                "PreRowValue(material) = material then PreRowValue(periodenddifferamount) + " +
                "periodindifferamountbak - periodoutdifferamount else " +
                "periodindifferamountbak - periodoutdifferamount end periodenddifferamount," +
                "case when  PreRowValue(calorg) = calorg and PreRowValue(costaccount) = costaccount and " +
                "PreRowValue(material) = material then PreRowValue(periodendstandardamount) + " +
                "periodinstandardamountbak - periodoutstandardamount else " +
                "periodinstandardamountbak - periodoutstandardamount end periodendstandardamount," +
                "unitprice,billid,bizentityobject,ordercol_second").split(",")); //去掉bak的多余字段
        return srcData;
    }
}
