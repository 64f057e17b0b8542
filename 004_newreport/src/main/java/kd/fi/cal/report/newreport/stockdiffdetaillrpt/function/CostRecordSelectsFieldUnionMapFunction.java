/*
 * Maps each cost record row in place onto the same report columns that the cost adjustment mapper
 * fills. calbilltype, already on the row, decides whether baseqty lands in the in or the out
 * quantity. accounttype D also puts standardcost into the matching standard amount. Amount,
 * difference and period-end columns are zeroed, unitprice takes the unit standard cost for D and
 * the unit actual cost otherwise, and fixed names mark the row as a cost record. Unlike the
 * adjustment mapper, it reads the direction rather than setting it.
 */
package kd.fi.cal.report.newreport.stockdiffdetaillrpt.function;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * 存货差异明细表：成本记录
 */
public class CostRecordSelectsFieldUnionMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;
    private RowMeta rowMeta;

    /**
     * rowMeta is used both to find every field index in map and as the result layout, so it must
     * name all the fields read or written there.
     */
    public CostRecordSelectsFieldUnionMapFunction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    @Override
    public RowX map(RowX rowX) {
        // Only exactly IN or OUT counts; any other calbilltype, including null, leaves both
        // quantities and both standard amounts at zero.
        int calbilltypeIndex = rowMeta.getFieldIndex("calbilltype");
        String calbilltype = rowX.getString(calbilltypeIndex);
        int accounttypeIndex = rowMeta.getFieldIndex("accounttype");
        String accounttype = rowX.getString(accounttypeIndex);
        int baseqtyIndex = rowMeta.getFieldIndex("baseqty");
        BigDecimal baseqty = rowX.getBigDecimal(baseqtyIndex);

        int periodinqtyIndex = rowMeta.getFieldIndex("periodinqty");
        if ("IN".equals(calbilltype)) {
            rowX.set(periodinqtyIndex, baseqty);
        } else {
            rowX.set(periodinqtyIndex, BigDecimal.ZERO);
        }
        int periodinamountIndex = rowMeta.getFieldIndex("periodinamount");
        rowX.set(periodinamountIndex, BigDecimal.ZERO);
        int periodindifferamountIndex = rowMeta.getFieldIndex("periodindifferamount");
        rowX.set(periodindifferamountIndex, BigDecimal.ZERO);

        // Worked example: calbilltype IN, accounttype D, baseqty 5 and standardcost 50 give
        // periodinqty 5, periodinstandardamount 50 and periodindifferamount 0.
        // DealActualCostFieldMapFunction then makes periodinamount 50. With any other accounttype
        // the standard amount is 0, so periodinamount ends at 0 while the quantity is still 5.
        int standardcostIndex = rowMeta.getFieldIndex("standardcost");
        BigDecimal standardcost = rowX.getBigDecimal(standardcostIndex);
        int periodinstandardamountIndex = rowMeta.getFieldIndex("periodinstandardamount");
        if ("IN".equals(calbilltype)
                && "D".equals(accounttype)) {
            rowX.set(periodinstandardamountIndex, standardcost);
        } else {
            rowX.set(periodinstandardamountIndex, BigDecimal.ZERO);
        }

        // The out side mirrors the in side, keyed on OUT.
        int periodoutqtyIndex = rowMeta.getFieldIndex("periodoutqty");
        if ("OUT".equals(calbilltype)) {
            rowX.set(periodoutqtyIndex, baseqty);
        } else {
            rowX.set(periodoutqtyIndex, BigDecimal.ZERO);
        }
        int periodoutamountIndex = rowMeta.getFieldIndex("periodoutamount");
        rowX.set(periodoutamountIndex, BigDecimal.ZERO);
        int periodoutdifferamountIndex = rowMeta.getFieldIndex("periodoutdifferamount");
        rowX.set(periodoutdifferamountIndex, BigDecimal.ZERO);
        int periodoutstandardamountIndex = rowMeta.getFieldIndex("periodoutstandardamount");
        if ("OUT".equals(calbilltype)
                && "D".equals(accounttype)) {
            rowX.set(periodoutstandardamountIndex, standardcost);
        } else {
            rowX.set(periodoutstandardamountIndex, BigDecimal.ZERO);
        }

        int periodendqtyIndex = rowMeta.getFieldIndex("periodendqty");
        rowX.set(periodendqtyIndex, BigDecimal.ZERO);
        int periodendamountIndex = rowMeta.getFieldIndex("periodendamount");
        rowX.set(periodendamountIndex, BigDecimal.ZERO);
        int periodenddifferamountIndex = rowMeta.getFieldIndex("periodenddifferamount");
        rowX.set(periodenddifferamountIndex, BigDecimal.ZERO);
        int periodendstandardamountIndex = rowMeta.getFieldIndex("periodendstandardamount");
        rowX.set(periodendstandardamountIndex, BigDecimal.ZERO);
        // unitprice does not depend on direction and is set on every row.
        int unitstandardcostIndex = rowMeta.getFieldIndex("unitstandardcost");
        BigDecimal unitstandardcost = rowX.getBigDecimal(unitstandardcostIndex);
        int unitactualcostIndex = rowMeta.getFieldIndex("unitactualcost");
        BigDecimal unitactualcost = rowX.getBigDecimal(unitactualcostIndex);
        int unitpriceIndex = rowMeta.getFieldIndex("unitprice");
        if ("D".equals(accounttype)) {
            rowX.set(unitpriceIndex, unitstandardcost);
        } else {
            // 其他核算方式取实际成本
            rowX.set(unitpriceIndex, unitactualcost);
        }

        // The bak columns copy the in-side quantity and standard amount under the same conditions.
        int periodinqtybakIndex = rowMeta.getFieldIndex("periodinqtybak");
        if ("IN".equals(calbilltype)) {
            rowX.set(periodinqtybakIndex, baseqty);
        } else {
            rowX.set(periodinqtybakIndex, BigDecimal.ZERO);
        }
        int periodinamountbakIndex = rowMeta.getFieldIndex("periodinamountbak");
        rowX.set(periodinamountbakIndex, BigDecimal.ZERO);
        int periodindifferamountbakIndex = rowMeta.getFieldIndex("periodindifferamountbak");
        rowX.set(periodindifferamountbakIndex, BigDecimal.ZERO);
        int periodinstandardamountbakIndex = rowMeta.getFieldIndex("periodinstandardamountbak");
        if ("IN".equals(calbilltype)
                && "D".equals(accounttype)) {
            rowX.set(periodinstandardamountbakIndex, standardcost);
        } else {
            rowX.set(periodinstandardamountbakIndex, BigDecimal.ZERO);
        }

        // These fixed names differ from those of the adjustment mapper, which tells the two row
        // sources apart.
        int bizentityobjectIndex = rowMeta.getFieldIndex("bizentityobject");
        rowX.set(bizentityobjectIndex, "cal_costrecord_subentity");
        int srcobjectIndex = rowMeta.getFieldIndex("srcobject");
        rowX.set(srcobjectIndex, "costrecord");
        return rowX;
    }
}
