/*
 * Holds the one switch that the inventory and cost accounting quantity report adds to the base
 * parameters: whether its detail rows are kept.
 */
package kd.fi.cal.report.newreport.invaccountrpt;

import java.io.Serializable;

import kd.fi.cal.report.newreport.base.CalBaseRptParam;

/**
 * 存货与核算数量对账表参数
 */
public class InvAccountRptParam extends CalBaseRptParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 是否展示明细
     */
    private boolean showdetail;

    public boolean isShowdetail() {
        return showdetail;
    }

    public void setShowdetail(boolean showdetail) {
        this.showdetail = showdetail;
    }
}
