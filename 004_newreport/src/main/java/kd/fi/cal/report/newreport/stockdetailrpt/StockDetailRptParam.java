/*
 * Holds the list of balance filters for the stock detail report on top of the base report
 * parameters. The list is null until setValueFilter is called.
 */
package kd.fi.cal.report.newreport.stockdetailrpt;

import java.io.Serializable;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.fi.cal.report.newreport.base.CalBaseRptParam;

/**
 * 存货明细表参数，放在报表查询参数的自定义参数中，键为报表表单插件的类名。
 */
public class StockDetailRptParam extends CalBaseRptParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 余额表的过滤条件，由表头过滤条件转换而来
     */
    private List<QFilter> valueFilter;

    public List<QFilter> getValueFilter() {
        return valueFilter;
    }

    public void setValueFilter(List<QFilter> valueFilter) {
        this.valueFilter = valueFilter;
    }
}
