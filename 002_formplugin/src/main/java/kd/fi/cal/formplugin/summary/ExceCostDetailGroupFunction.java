/*
 * Reduces each group of detail rows to one row with the input layout. periodendqty takes the
 * largest value, and periodendactualcost and margin are summed, with nulls counted as zero. id and
 * balanceid are chosen by exportflag and non-zero rules, and other fields keep the last row's
 * values. Each row's id, cost element, sub-element, quantity and cost are also packed into a JSON
 * array of '#'-joined strings stored in balanceIds_tag_tmp.
 */
package kd.fi.cal.formplugin.summary;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.util.StringUtils;

public class ExceCostDetailGroupFunction extends GroupReduceFunction {
    private RowMeta rowMeta;

    public ExceCostDetailGroupFunction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        BigDecimal periodendqty_max = null;
        BigDecimal periodendactualcost_sum = BigDecimal.ZERO;
        BigDecimal margin_sum = BigDecimal.ZERO;
        Long id_max = null;
        Long balanceid_max = null;
        StringBuilder balanceids_tag = new StringBuilder();
        String billno_builder = null;
        StringBuilder billnos_builder = new StringBuilder();

        List<String> balid_cid_sid_qty_amts = new ArrayList<>();

        Field[] fields = rowMeta.getFields();
        // One buffer is shared by all rows of the group. Each row overwrites every slot, so fields
        // that are not aggregated below end up with the last row's values.
        Object[] values = new Object[fields.length];


        for (RowX rowX : iterable) {

            for (int i = 0; i < rowMeta.getFields().length; i++) {
                values[i] = rowX.get(rowMeta.getFieldIndex(fields[i].getName()));
            }

            BigDecimal periodendqty = rowX.getBigDecimal(rowMeta.getFieldIndex("periodendqty")) == null ? BigDecimal.ZERO : rowX.getBigDecimal(rowMeta.getFieldIndex("periodendqty"));
            BigDecimal periodendactualcost = rowX.getBigDecimal(rowMeta.getFieldIndex("periodendactualcost")) == null ? BigDecimal.ZERO : rowX.getBigDecimal(rowMeta.getFieldIndex("periodendactualcost"));
            BigDecimal margin = rowX.getBigDecimal(rowMeta.getFieldIndex("margin")) == null ? BigDecimal.ZERO : rowX.getBigDecimal(rowMeta.getFieldIndex("margin"));
            Long id = rowX.getLong(rowMeta.getFieldIndex("id"));
            Long costElementId = rowX.getLong(rowMeta.getFieldIndex("costelement"));
            Long costSubElementId = rowX.getLong(rowMeta.getFieldIndex("costsubelement"));
            Long balanceid = rowX.getLong(rowMeta.getFieldIndex("balanceid"));
            String billno = rowX.getString(rowMeta.getFieldIndex("costadjustbillno"));
            String exportflag = rowX.getString(rowMeta.getFieldIndex("exportflag")) == null ? null : rowX.getString(rowMeta.getFieldIndex("exportflag"));

            // A row with a non-empty exportflag overrides id and balanceid whenever they are
            // non-null. This block runs before the non-zero check, so the last exported row wins.
            if (!StringUtils.isEmpty(exportflag) && !StringUtils.isEmpty(exportflag)) {
                if (id != null) {
                    id_max = id;
                }
                if (balanceid != null) {
                    balanceid_max = balanceid;
                }
            }

            // Without an export row, the first row with any non-zero quantity, cost or margin
            // fixes id and balanceid. Example: rows A(qty 0, id 1), B(qty 5, id 2) give id 2;
            // adding a later flagged C(id 3) gives 3. If all rows are zero and none is flagged, id
            // stays null.
            if (BigDecimal.ZERO.compareTo(periodendqty) != 0 ||
                    BigDecimal.ZERO.compareTo(periodendactualcost) != 0
                    || BigDecimal.ZERO.compareTo(margin) != 0) {
                if (id_max == null && id != null) {
                    id_max = id;
                }
                if (balanceid_max == null && balanceid != null) {
                    balanceid_max = balanceid;
                }
            }

            // The first row seeds the maximum instead of zero, so all-negative groups keep their
            // real maximum. Example: -3 and -1 give -1, not 0.
            if (periodendqty_max == null) {
                periodendqty_max = periodendqty;
            }

            if (periodendqty_max != null) {
                periodendqty_max = periodendqty_max.max(periodendqty);
            }

            periodendactualcost_sum = periodendactualcost_sum.add(periodendactualcost);
            margin_sum = margin_sum.add(margin);
            balanceids_tag.append(",").append(id);

            // Only the first non-empty costadjustbillno in the group is kept; later bill numbers
            // are ignored.
            if (StringUtils.isEmpty(billno_builder) && !StringUtils.isEmpty(billno)) {
                billno_builder = billno;
                billnos_builder.append(",").append(billno);
            }


            // Null parts are concatenated as "null". Example: id 7, element 3, sub-element null,
            // qty 2, cost 50 gives "7#3#null#2#50".
            balid_cid_sid_qty_amts.add(id + "#" + costElementId + "#" + costSubElementId + "#" + periodendqty + "#" + periodendactualcost);
        }
        String balanceIds_tag_tmp = JSONObject.toJSONString(balid_cid_sid_qty_amts);
        // periodendqty_max is null only when the group yielded no rows.
        values[rowMeta.getFieldIndex("periodendqty")] = periodendqty_max == null ? BigDecimal.ZERO : periodendqty_max;
        values[rowMeta.getFieldIndex("periodendactualcost")] = periodendactualcost_sum;
        values[rowMeta.getFieldIndex("margin")] = margin_sum;
        values[rowMeta.getFieldIndex("id")] = id_max;
        values[rowMeta.getFieldIndex("balanceid")] = balanceid_max;
        values[rowMeta.getFieldIndex("balanceIds_tag_tmp")] = balanceIds_tag_tmp;
        values[rowMeta.getFieldIndex("costadjustbillno")] = billno_builder;

        collector.collect(new RowX(values));
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
