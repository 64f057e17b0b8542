package kd.fi.cal.report.newreport.estimatedtlrpt.handle;

/**
 * Report data handle of the purchase (stock) estimate detail report: the sales report's blocks,
 * transforms and columns, over the bills of the purchase business objects of the common setting.
 */
public class StockEstimateDtlRptHandle extends SaleEstimateDtlRptHandle {

    @Override
    protected boolean isSale() {
        return false;
    }
}
