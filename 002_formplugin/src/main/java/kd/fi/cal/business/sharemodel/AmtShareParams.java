/*
 * Holds the inputs that AmtShareModel reads: the totals to split, the bills and the field to split
 * them by, and what is needed to convert a share to a bill currency. Plain getters and setters
 * with no checks; AmtShareModel reads the values in its constructor and again on each currency
 * conversion.
 */
package kd.fi.cal.business.sharemodel;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 金额分摊参数
 */
public class AmtShareParams {

    /**
     * 是否按原币（本位币种的内部成本金额）分摊
     */
    private Boolean isInterCostAmt;
    /**
     * Date passed to the exchange when a share is converted to a bill currency.
     */
    private Date bizdate;
    /**
     * Compared by primary key with the requested currency; when they are equal and isInterCostAmt
     * is true, no conversion takes place.
     */
    private DynamicObject sourcecurrency;
    /**
     * Split instead of the standard totals when isInterCostAmt is true; a null total is split as
     * 0.
     */
    private BigDecimal totalsourceamt;
    private BigDecimal totalsourcetaxamt;
    /**
     * Split when isInterCostAmt is false or null.
     */
    private BigDecimal totalstandardamt;
    private BigDecimal totalstandardtaxamt;
    /**
     * 分摊标准：分摊单据上的数值字段
     */
    private String dividestandard;
    /**
     * Converts a standard share into the bill currency, except when an internal cost amount is
     * already in that currency.
     */
    private IStandardAmtExchange exchange;
    /**
     * List order decides which bill absorbs the rounding difference: it is the last one.
     */
    private List<DynamicObject> sharebills;

    public Boolean getIsInterCostAmt() {
        return isInterCostAmt;
    }

    public void setIsInterCostAmt(Boolean isInterCostAmt) {
        this.isInterCostAmt = isInterCostAmt;
    }

    public Date getBizdate() {
        return bizdate;
    }

    public void setBizdate(Date bizdate) {
        this.bizdate = bizdate;
    }

    public DynamicObject getSourcecurrency() {
        return sourcecurrency;
    }

    public void setSourcecurrency(DynamicObject sourcecurrency) {
        this.sourcecurrency = sourcecurrency;
    }

    public BigDecimal getTotalsourceamt() {
        return totalsourceamt;
    }

    public void setTotalsourceamt(BigDecimal totalsourceamt) {
        this.totalsourceamt = totalsourceamt;
    }

    public BigDecimal getTotalsourcetaxamt() {
        return totalsourcetaxamt;
    }

    public void setTotalsourcetaxamt(BigDecimal totalsourcetaxamt) {
        this.totalsourcetaxamt = totalsourcetaxamt;
    }

    public BigDecimal getTotalstandardamt() {
        return totalstandardamt;
    }

    public void setTotalstandardamt(BigDecimal totalstandardamt) {
        this.totalstandardamt = totalstandardamt;
    }

    public BigDecimal getTotalstandardtaxamt() {
        return totalstandardtaxamt;
    }

    public void setTotalstandardtaxamt(BigDecimal totalstandardtaxamt) {
        this.totalstandardtaxamt = totalstandardtaxamt;
    }

    public String getDividestandard() {
        return dividestandard;
    }

    public void setDividestandard(String dividestandard) {
        this.dividestandard = dividestandard;
    }

    public IStandardAmtExchange getExchange() {
        return exchange;
    }

    public void setExchange(IStandardAmtExchange exchange) {
        this.exchange = exchange;
    }

    public List<DynamicObject> getSharebills() {
        return sharebills;
    }

    public void setSharebills(List<DynamicObject> sharebills) {
        this.sharebills = sharebills;
    }
}
