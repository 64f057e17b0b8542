/*
 * Splits a total amount and a total tax amount over the share bills in proportion to a numeric
 * field on each bill. The constructor computes both splits once from AmtShareParams, keyed by bill
 * primary key. The getters read those maps and, for bill amounts, convert through the params'
 * exchange unless the internal cost currency already matches. The source totals are split when
 * isInterCostAmt is true, and the standard totals otherwise.
 */
package kd.fi.cal.business.sharemodel;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 金额分摊模型：把总金额、总税额按分摊标准字段的比例分摊到各单据。
 * The shares keep the precision of the totals and the last bill takes the rounding remainder, so they
 * add up exactly: 100.00 over weights 1, 1, 1 gives 33.33, 33.33, 33.34. With all weights zero the
 * bills share equally. An internal cost amount is in the local, i.e. standard, currency, so its
 * source amounts are the standard amounts.
 */
public class AmtShareModel {

    private AmtShareParams params;
    /**
     * 单据主键：分摊的本位币金额
     */
    private Map<Object, BigDecimal> sharedStandardAmts;
    /**
     * Same keys as sharedStandardAmts, filled from the tax total.
     */
    private Map<Object, BigDecimal> sharedStandardTaxAmts;

    public AmtShareModel(AmtShareParams params) {
        this.params = params;
        // A null flag counts as false.
        boolean isInterCostAmt = Boolean.TRUE.equals(params.getIsInterCostAmt());
        BigDecimal totalAmt = isInterCostAmt ? params.getTotalsourceamt() : params.getTotalstandardamt();
        BigDecimal totalTaxAmt = isInterCostAmt ? params.getTotalsourcetaxamt() : params.getTotalstandardtaxamt();
        this.sharedStandardAmts = share(totalAmt);
        this.sharedStandardTaxAmts = share(totalTaxAmt);
    }

    /**
     * 分摊到单据的本位币金额
     */
    public BigDecimal getSharedStandardAmt(Object pk) {
        return sharedStandardAmts.get(pk);
    }

    public BigDecimal getSharedStandardTaxAmt(Object pk) {
        return sharedStandardTaxAmts.get(pk);
    }

    /**
     * 分摊到单据的金额，折算为单据币别
     */
    public BigDecimal getSharedBillAmt(Object pk, DynamicObject currency) {
        return toBillCurrency(getSharedStandardAmt(pk), currency);
    }

    public BigDecimal getSharedBillTaxAmt(Object pk, DynamicObject currency) {
        return toBillCurrency(getSharedStandardTaxAmt(pk), currency);
    }

    private BigDecimal toBillCurrency(BigDecimal standardAmt, DynamicObject currency) {
        DynamicObject sourceCurrency = params.getSourcecurrency();
        // The internal cost amount is already in its source currency.
        if (Boolean.TRUE.equals(params.getIsInterCostAmt()) && sourceCurrency != null
                && sourceCurrency.getPkValue().equals(currency.getPkValue())) {
            return standardAmt;
        }
        return params.getExchange().exchangeToSourceAmt(standardAmt, currency, params.getBizdate());
    }

    private Map<Object, BigDecimal> share(BigDecimal total) {
        List<DynamicObject> bills = params.getSharebills();
        Map<Object, BigDecimal> shares = new HashMap<>(bills.size());
        // With no bills both maps stay empty, so getSharedStandardAmt and getSharedStandardTaxAmt
        // return null for any key.
        if (bills.isEmpty()) {
            return shares;
        }
        total = total == null ? BigDecimal.ZERO : total;
        // Shares keep the scale of the total; a negative scale, as in 1E+2, is raised to 0, and a
        // null total is split as 0 at scale 0.
        int scale = Math.max(total.scale(), 0);
        BigDecimal totalWeight = BigDecimal.ZERO;
        for (DynamicObject bill : bills) {
            totalWeight = totalWeight.add(getWeight(bill));
        }
        boolean equally = totalWeight.compareTo(BigDecimal.ZERO) == 0;
        if (equally) {
            totalWeight = BigDecimal.valueOf(bills.size());
        }
        BigDecimal sharedSum = BigDecimal.ZERO;
        for (int i = 0; i < bills.size(); i++) {
            DynamicObject bill = bills.get(i);
            BigDecimal shared;
            // The last bill's weight is never read; its share is whatever the earlier rounded
            // shares leave.
            if (i == bills.size() - 1) {
                shared = total.subtract(sharedSum);
            } else {
                BigDecimal weight = equally ? BigDecimal.ONE : getWeight(bill);
                // Example: 10.00 over weights 2 and 3 gives 10.00 × 2 / 5 = 4.00 for the first
                // bill and the remaining 6.00 for the second.
                shared = total.multiply(weight).divide(totalWeight, scale, RoundingMode.HALF_UP);
                sharedSum = sharedSum.add(shared);
            }
            // Bills with the same primary key overwrite each other's share here.
            shares.put(bill.getPkValue(), shared);
        }
        return shares;
    }

    private BigDecimal getWeight(DynamicObject bill) {
        BigDecimal weight = bill.getBigDecimal(params.getDividestandard());
        return weight == null ? BigDecimal.ZERO : weight;
    }
}
