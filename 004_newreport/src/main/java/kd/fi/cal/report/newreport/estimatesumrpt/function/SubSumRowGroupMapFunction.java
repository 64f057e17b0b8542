/*
 * Reduces one group of detail rows into a single subtotal row that has the same layout as the
 * input, which getResultRowMeta also returns. reduce resolves column positions from rowMeta and
 * walks the group once. During that pass it picks up the dimension values, keeps the highest
 * quantity and amount precisions together with their unit and currency, and adds up every balance
 * and movement column. Columns named in the parameter's comma-separated sum key list carry the
 * first non-null value seen in the group. The material number column gets a localized label, and
 * every other column receives a default for its data type before the row is collected.
 */
package kd.fi.cal.report.newreport.estimatesumrpt.function;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.IntegerType;
import kd.bos.algo.datatype.LongType;
import kd.bos.algo.datatype.StringType;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.cal.report.newreport.estimatesumrpt.common.EstimateSumRptParam;

/**
 * 按汇总组维度汇总
 *
 */
public class SubSumRowGroupMapFunction extends GroupReduceFunction {

    /**
     * Layout of both the incoming rows and the emitted subtotal row; every column position used in
     * reduce is resolved from it.
     */
    private RowMeta rowMeta;

    /**
     * Optional column name; when null, reduce neither copies such a column nor protects it from
     * the default fill.
     */
    private String mgFieldName;

    /**
     * Supplies the comma-separated sum key column list, which is read again on every reduce call.
     */
    private EstimateSumRptParam rptparam;

    public SubSumRowGroupMapFunction(RowMeta rowMeta, EstimateSumRptParam rptparam, String mgFieldName) {
        this.rowMeta = rowMeta;
        this.mgFieldName = mgFieldName;
        this.rptparam = rptparam;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        // Output row sized to the full layout; slots that are not written explicitly are filled by
        // the default loop at the end.
        RowX subSumRowX = new RowX(rowMeta.getFieldCount());
        // 子组合汇总维度
        Map<Integer, Object> subFieldMap = new HashMap<>(16);
        // Each non-empty name becomes a key with a null placeholder value, so an input like "a,,b"
        // yields two keys, and a repeated name collapses into one entry.
        for (String sumKeyField : rptparam.getSumkeycols().split(",")) {
            if (!"".equals(sumKeyField)) {
                int filedIdx = rowMeta.getFieldIndex(sumKeyField);
                subFieldMap.put(filedIdx, null);
            }
        }
        // -1 means no such column is in use; it gates both the per-row read and membership in the
        // protected index set.
        int mgFieldIdx = -1;
        if (mgFieldName != null) {
            mgFieldIdx = rowMeta.getFieldIndex(mgFieldName);
        }
        Long calorg = null;
        Long costaccount = null;
        // Fixed localized label written into the material number column in place of a material
        // value.
        String materialnum = ResManager.loadKDString("小计", "SalesEstimateGroupQueryPlugin_18", "fi-cal-report",
                new Object[0]);
        Long period = null;
        Long periodtype = null;
        // Precisions start at 0, so only a row with a positive precision sets the unit or
        // currency; if no row exceeds 0, baseunit and currency stay null.
        int precision = 0;
        int amtprecision = 0;
        Long baseunit = null;
        Long currency = null;
        // Running totals begin at zero, so an empty group yields zero sums and null dimension
        // values.
        BigDecimal beforeperiodqty = BigDecimal.ZERO;
        BigDecimal beforeperiodamount = BigDecimal.ZERO;
        BigDecimal periodinqty = BigDecimal.ZERO;
        BigDecimal periodinamount = BigDecimal.ZERO;
        BigDecimal periodwriteoffqty = BigDecimal.ZERO;
        BigDecimal periodwriteoffamount = BigDecimal.ZERO;
        BigDecimal periodnotwriteoffqty = BigDecimal.ZERO;
        BigDecimal periodnotwriteoffamount = BigDecimal.ZERO;
        BigDecimal periodendqty = BigDecimal.ZERO;
        BigDecimal periodendamount = BigDecimal.ZERO;

        // Indices are resolved once per call rather than once per row.
        int calorgIdx = rowMeta.getFieldIndex("calorg");
        int costaccountIdx = rowMeta.getFieldIndex("costaccount");
        int materialNumIdx = rowMeta.getFieldIndex("materialnum");
        int periodIdx = rowMeta.getFieldIndex("period");
        int periodTypeIdx = rowMeta.getFieldIndex("periodtype");
        int precisionIdx = rowMeta.getFieldIndex("precision");
        int baseunitIdx = rowMeta.getFieldIndex("baseunit");
        int amtPrecisionIdx = rowMeta.getFieldIndex("amtprecision");
        int currencyIdx = rowMeta.getFieldIndex("currency");
        int beforeperiodqtyIdx = rowMeta.getFieldIndex("beforeperiodqty");
        int beforeperiodamountIdx = rowMeta.getFieldIndex("beforeperiodamount");
        int periodinqtyIdx = rowMeta.getFieldIndex("periodinqty");
        int periodinamountIdx = rowMeta.getFieldIndex("periodinamount");
        int periodwriteoffqtyIdx = rowMeta.getFieldIndex("periodwriteoffqty");
        int periodwriteoffamountIdx = rowMeta.getFieldIndex("periodwriteoffamount");
        int periodnotwriteoffqtyIdx = rowMeta.getFieldIndex("periodnotwriteoffqty");
        int periodnotwriteoffamountIdx = rowMeta.getFieldIndex("periodnotwriteoffamount");
        int periodendqtyIdx = rowMeta.getFieldIndex("periodendqty");
        int periodendamountIdx = rowMeta.getFieldIndex("periodendamount");

        Long mgField = null;

        for (Iterator<RowX> iterator = iterable.iterator(); iterator.hasNext(); ) {
            RowX rowX = iterator.next();
            // Overwritten on every row, so the value emitted is the one from the last row the
            // iterator returns.
            if (mgFieldIdx != -1) {
                mgField = rowX.getLong(mgFieldIdx);
            }
            // Dimensions keep the first non-null value in iteration order; later rows are ignored
            // whether or not they match.
            if (calorg == null) {
                calorg = rowX.getLong(calorgIdx);
            }
            if (costaccount == null) {
                costaccount = rowX.getLong(costaccountIdx);
            }
            if (period == null) {
                period = rowX.getLong(periodIdx);
            }
            if (periodtype == null) {
                periodtype = rowX.getLong(periodTypeIdx);
            }
            // The strict comparison keeps the first row that reaches the maximum: with precisions
            // 2, 4, 4 the unit comes from the second row.
            if (rowX.getInteger(precisionIdx) > precision) {
                precision = rowX.getInteger(precisionIdx);
                baseunit = rowX.getLong(baseunitIdx);
            }
            // Same rule for amount precision and currency, tracked independently, so the unit and
            // the currency may come from different rows.
            if (rowX.getInteger(amtPrecisionIdx) > amtprecision) {
                amtprecision = rowX.getInteger(amtPrecisionIdx);
                currency = rowX.getLong(currencyIdx);
            }

            // Fills each sum key slot from the first row with a non-null value there; replacing
            // the value of an existing key is not a structural change, so the entry iteration
            // carries on.
            for (Map.Entry<Integer, Object> entry : subFieldMap.entrySet()) {
                Integer subFieldIdx = entry.getKey();
                Object field = entry.getValue();
                if (field == null) {
                    subFieldMap.put(subFieldIdx, rowX.get(subFieldIdx));
                }
            }

            // Every quantity and amount column, opening and closing balances included, is summed
            // across the group.
            beforeperiodqty = beforeperiodqty.add(rowX.getBigDecimal(beforeperiodqtyIdx));
            beforeperiodamount = beforeperiodamount.add(rowX.getBigDecimal(beforeperiodamountIdx));
            periodinqty = periodinqty.add(rowX.getBigDecimal(periodinqtyIdx));
            periodinamount = periodinamount.add(rowX.getBigDecimal(periodinamountIdx));
            periodwriteoffqty = periodwriteoffqty.add(rowX.getBigDecimal(periodwriteoffqtyIdx));
            periodwriteoffamount = periodwriteoffamount.add(rowX.getBigDecimal(periodwriteoffamountIdx));
            periodnotwriteoffqty = periodnotwriteoffqty.add(rowX.getBigDecimal(periodnotwriteoffqtyIdx));
            periodnotwriteoffamount = periodnotwriteoffamount.add(rowX.getBigDecimal(periodnotwriteoffamountIdx));
            periodendqty = periodendqty.add(rowX.getBigDecimal(periodendqtyIdx));
            periodendamount = periodendamount.add(rowX.getBigDecimal(periodendamountIdx));
        }

        // Sum key values are written first, so if a key column coincides with one of the fixed
        // columns below, the later fixed write wins; listing materialnum as a key still ends with
        // the label.
        for (Map.Entry<Integer, Object> entry : subFieldMap.entrySet()) {
            Integer subFieldIdx = entry.getKey();
            Object field = entry.getValue();
            subSumRowX.set(subFieldIdx, field);
        }

        // A null last value leaves the slot unset, and because the index is still protected below,
        // the default fill does not touch it either.
        if( mgField != null ){
            subSumRowX.set(mgFieldIdx, mgField);
        }
        subSumRowX.set(calorgIdx, calorg);
        subSumRowX.set(costaccountIdx, costaccount);
        subSumRowX.set(materialNumIdx, materialnum);
        subSumRowX.set(periodIdx, period);
        subSumRowX.set(periodTypeIdx, periodtype);
        subSumRowX.set(precisionIdx, precision);
        subSumRowX.set(baseunitIdx, baseunit);
        subSumRowX.set(amtPrecisionIdx, amtprecision);
        subSumRowX.set(currencyIdx, currency);
        subSumRowX.set(beforeperiodqtyIdx, beforeperiodqty);
        subSumRowX.set(beforeperiodamountIdx, beforeperiodamount);
        subSumRowX.set(periodinqtyIdx, periodinqty);
        subSumRowX.set(periodinamountIdx, periodinamount);
        subSumRowX.set(periodwriteoffqtyIdx, periodwriteoffqty);
        subSumRowX.set(periodwriteoffamountIdx, periodwriteoffamount);
        subSumRowX.set(periodnotwriteoffqtyIdx, periodnotwriteoffqty);
        subSumRowX.set(periodnotwriteoffamountIdx, periodnotwriteoffamount);
        subSumRowX.set(periodendqtyIdx, periodendqty);
        subSumRowX.set(periodendamountIdx, periodendamount);

        // 非合计字段列设置
        Set<Integer> existFieldIdSet = new HashSet<>(16);
        // Every column written above goes into this set, together with the sum key indices, so the
        // default fill skips them.
        if (mgFieldIdx != -1) {
            existFieldIdSet.add(mgFieldIdx);
        }
        existFieldIdSet.add(calorgIdx);
        existFieldIdSet.add(costaccountIdx);
        existFieldIdSet.add(materialNumIdx);
        existFieldIdSet.add(periodIdx);
        existFieldIdSet.add(periodTypeIdx);
        existFieldIdSet.add(precisionIdx);
        existFieldIdSet.add(baseunitIdx);
        existFieldIdSet.add(amtPrecisionIdx);
        existFieldIdSet.add(currencyIdx);
        existFieldIdSet.add(beforeperiodqtyIdx);
        existFieldIdSet.add(beforeperiodamountIdx);
        existFieldIdSet.add(periodinqtyIdx);
        existFieldIdSet.add(periodinamountIdx);
        existFieldIdSet.add(periodwriteoffqtyIdx);
        existFieldIdSet.add(periodwriteoffamountIdx);
        existFieldIdSet.add(periodnotwriteoffqtyIdx);
        existFieldIdSet.add(periodnotwriteoffamountIdx);
        existFieldIdSet.add(periodendqtyIdx);
        existFieldIdSet.add(periodendamountIdx);
        existFieldIdSet.addAll(subFieldMap.keySet());

        // Remaining columns get a type default (empty string, 0, 0L or zero, otherwise null), so
        // no value from the group's detail rows is carried into them.
        for (int fieldIdx = 0; fieldIdx < rowMeta.getFieldCount(); fieldIdx++) {
            if (!existFieldIdSet.contains(fieldIdx)) {
                DataType fieldtype = rowMeta.getField(fieldIdx).getDataType();
                if (fieldtype instanceof StringType) {
                    subSumRowX.set(fieldIdx, "");
                } else if (fieldtype instanceof IntegerType) {
                    subSumRowX.set(fieldIdx, 0);
                } else if (fieldtype instanceof LongType) {
                    subSumRowX.set(fieldIdx, 0L);
                } else if (fieldtype instanceof BigDecimalType) {
                    subSumRowX.set(fieldIdx, BigDecimal.ZERO);
                } else {
                    subSumRowX.set(fieldIdx, null);
                }
            }
        }
        // Exactly one row is emitted per group.
        collector.collect(subSumRowX);
    }

    /**
     * Output rows use the input layout unchanged.
     */
    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
