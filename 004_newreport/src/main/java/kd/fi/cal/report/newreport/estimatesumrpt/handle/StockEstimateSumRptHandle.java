package kd.fi.cal.report.newreport.estimatesumrpt.handle;

/**
 * Report data handle of the purchase (stock) estimate summary report: the sales report's blocks
 * and transforms, over the bills of the purchase business objects of the common setting.
 */
public class StockEstimateSumRptHandle extends SaleEstimateSumRptHandle {

    @Override
    protected boolean isSale() {
        return false;
    }
}
