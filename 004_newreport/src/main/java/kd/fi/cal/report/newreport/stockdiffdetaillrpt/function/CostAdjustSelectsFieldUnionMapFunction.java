/*
 * Maps each cost adjustment row in place onto the report's shared column layout, the same columns
 * CostRecordSelectsFieldUnionMapFunction fills for cost records. biztype A marks the row IN and
 * any other value marks it OUT. adjustamt goes to the in or out difference columns unless difftype
 * is B. Its negation goes to the matching standard columns only for difftype M with createtype C1.
 * Quantities, period-end columns and unit price are zeroed, fixed source names are stamped, and
 * billtype is filled from the combo items whose value matches createtype.
 */
package kd.fi.cal.report.newreport.stockdiffdetaillrpt.function;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.entity.ValueMapItem;
import kd.fi.cal.report.newreport.stockdiffdetaillrpt.StockDiffDetailBplatReportUtil;

/**
 * 存货差异明细表：成本调整单
 */
public class CostAdjustSelectsFieldUnionMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;
    private RowMeta rowMeta;
    /**
     * Value and label items for createtype; each item whose value equals the row's createtype sets
     * billtype.
     */
    private List<ValueMapItem> propComboItems;

    public CostAdjustSelectsFieldUnionMapFunction(RowMeta rowMeta, List<ValueMapItem> propComboItems) {
        this.rowMeta = rowMeta;
        this.propComboItems = propComboItems;
    }

    /**
     * The output layout is the input layout, because map only overwrites fields of the row it is
     * given and returns that same row.
     */
    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    @Override
    public RowX map(RowX rowX) {

        // 标记业务性质
        int calbilltypeIndex = rowMeta.getFieldIndex("calbilltype");
        // Any biztype other than A, including null, is marked OUT. The out amount columns still
        // stay zero for such a row unless biztype is exactly B.
        int biztypeIndex = rowMeta.getFieldIndex("biztype");
        String biztype = rowX.getString(biztypeIndex);
        if ("A".equals(biztype)) {
            // 入库
            rowX.set(calbilltypeIndex, "IN");
        } else {
            // 出库
            rowX.set(calbilltypeIndex, "OUT");
        }

        // Adjustments carry no quantity or amount of their own; only the difference and standard
        // columns can get non-zero values.
        int periodinqtyIndex = rowMeta.getFieldIndex("periodinqty");
        rowX.set(periodinqtyIndex, BigDecimal.ZERO);
        int periodinamountIndex = rowMeta.getFieldIndex("periodinamount");
        rowX.set(periodinamountIndex, BigDecimal.ZERO);
        int periodindifferamountIndex = rowMeta.getFieldIndex("periodindifferamount");
        int periodinstandardamountIndex = rowMeta.getFieldIndex("periodinstandardamount");

        int difftypeIndex = rowMeta.getFieldIndex("difftype");
        String difftype = rowX.getString(difftypeIndex);
        int adjustamtIndex = rowMeta.getFieldIndex("adjustamt");
        // adjustamt is read once and feeds the in, out and bak amount columns below.
        BigDecimal adjustamt = rowX.getBigDecimal(adjustamtIndex);
        // 差异入库
        if ("A".equals(biztype)
                && !"B".equals(difftype)) {
            rowX.set(periodindifferamountIndex, adjustamt);
        } else {
            rowX.set(periodindifferamountIndex, BigDecimal.ZERO);
        }
        // 生产成本类入库
        int createtypeIndex = rowMeta.getFieldIndex("createtype");
        String createtype = rowX.getString(createtypeIndex);
        // Worked example: biztype A, difftype M, createtype C1 and adjustamt 100 give
        // periodindifferamount 100 and periodinstandardamount -100. The later sum in
        // DealActualCostFieldMapFunction then makes periodinamount 0. With difftype B the
        // difference column would be 0 instead.
        if ("A".equals(biztype)
                && "M".equals(difftype)
                && "C1"
                .equals(createtype)) {// 取反
            rowX.set(periodinstandardamountIndex,
                    BigDecimal.ZERO.subtract(adjustamt));
        } else {
            rowX.set(periodinstandardamountIndex, BigDecimal.ZERO);
        }

        int periodoutqtyIndex = rowMeta.getFieldIndex("periodoutqty");
        rowX.set(periodoutqtyIndex, BigDecimal.ZERO);
        int periodoutamountIndex = rowMeta.getFieldIndex("periodoutamount");
        rowX.set(periodoutamountIndex, BigDecimal.ZERO);
        int periodoutdifferamountIndex = rowMeta.getFieldIndex("periodoutdifferamount");
        // The out side mirrors the in side but needs biztype B exactly, so a row marked OUT
        // through any other biztype keeps both out amounts at zero.
        int periodoutstandardamountIndex = rowMeta.getFieldIndex("periodoutstandardamount");
        // 差异出库
        if ("B".equals(biztype) &&
                !"B".equals(difftype)) {
            rowX.set(periodoutdifferamountIndex, adjustamt);
        } else {
            rowX.set(periodoutdifferamountIndex, BigDecimal.ZERO);
        }

        // 生产成本类出库
        if ("B".equals(biztype) &&
                "M".equals(difftype)
                && "C1"
                .equals(createtype)) {
            rowX.set(periodoutstandardamountIndex,
                    BigDecimal.ZERO.subtract(adjustamt));
        } else {
            rowX.set(periodoutstandardamountIndex, BigDecimal.ZERO);
        }

        // Period-end values and unit price are not taken from adjustments and are set to zero.
        int periodendqtyIndex = rowMeta.getFieldIndex("periodendqty");
        rowX.set(periodendqtyIndex, BigDecimal.ZERO);
        int periodendamountIndex = rowMeta.getFieldIndex("periodendamount");
        rowX.set(periodendamountIndex, BigDecimal.ZERO);
        int periodenddifferamountIndex = rowMeta.getFieldIndex("periodenddifferamount");
        rowX.set(periodenddifferamountIndex, BigDecimal.ZERO);
        int periodendstandardamountIndex = rowMeta.getFieldIndex("periodendstandardamount");
        rowX.set(periodendstandardamountIndex, BigDecimal.ZERO);
        int unitpriceIndex = rowMeta.getFieldIndex("unitprice");
        rowX.set(unitpriceIndex, BigDecimal.ZERO);

        // The bak columns repeat the in-side rules above, so they hold the same inbound figures.
        int periodinqtybakIndex = rowMeta.getFieldIndex("periodinqtybak");
        rowX.set(periodinqtybakIndex, BigDecimal.ZERO);
        int periodinamountbakIndex = rowMeta.getFieldIndex("periodinamountbak");
        rowX.set(periodinamountbakIndex, BigDecimal.ZERO);
        int periodindifferamountbakIndex = rowMeta.getFieldIndex("periodindifferamountbak");
        int periodinstandardamountbakIndex = rowMeta.getFieldIndex("periodinstandardamountbak");
        // 差异入库
        if ("A".equals(biztype) &&
                !"B".equals(difftype)) {
            rowX.set(periodindifferamountbakIndex, adjustamt);
        } else {
            rowX.set(periodindifferamountbakIndex, BigDecimal.ZERO);
        }

        // 生产成本类入库
        if ("A".equals(biztype) &&
                "M".equals(difftype)
                && "C1"
                .equals(createtype)) {
            rowX.set(periodinstandardamountbakIndex,
                    BigDecimal.ZERO.subtract(adjustamt));
        } else {
            rowX.set(periodinstandardamountbakIndex, BigDecimal.ZERO);
        }

        // These fixed names mark the row as coming from cost adjustments; the cost record mapper
        // stamps different ones.
        int bizentityobjectIndex = rowMeta.getFieldIndex("bizentityobject");
        rowX.set(bizentityobjectIndex, "cal_costadjust_subentity");

        // 来源单据类型
        int srcobjectIndex = rowMeta.getFieldIndex("srcobject");
        rowX.set(srcobjectIndex, "costadjustbill");

        // 业务类型
        int billtypeIndex = rowMeta.getFieldIndex("billtype");
        // When no item's value matches createtype, billtype is left as it was on the row. The
        // label text comes from StockDiffDetailBplatReportUtil.getCreateTypeStr.
        for (ValueMapItem valueMapItem : propComboItems) {
            String value = valueMapItem.getValue();
            if (createtype.equals(value)) {
                rowX.set(billtypeIndex,
                        StockDiffDetailBplatReportUtil
                                .getCreateTypeStr(value, propComboItems,
                                        "cal_costadjust_subentity"));
            }
        }

        return rowX;
    }
}
