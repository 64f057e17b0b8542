/*
 * Reduces groups of summary rows to one row whose layout is the input plus a trailing
 * balanceids_tag string field. Quantity, actual cost and margin are summed with nulls as zero, and
 * other fields keep the last row's values. If any row carries an exportflag, that row's balanceid
 * and flags, the bill ids collected from export rows and a localized label replace the copied
 * values. balanceids_tag becomes either a JSON array of the lists parsed from balanceids_tag_tmp
 * or a comma-led list of row ids.
 */
package kd.fi.cal.formplugin.summary;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;

public class ExceCostSummaryGroupFunction extends GroupReduceFunction {
    private RowMeta rowMeta;
    private RowMeta resultMeta;

    ExceCostSummaryGroupFunction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
        // The result layout is built once here, before any reduce call; every index lookup in
        // reduce goes through it.
        resultMeta = buildResultMeta();
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        BigDecimal periodendqty = BigDecimal.ZERO;
        BigDecimal periodendactualcost = BigDecimal.ZERO;
        BigDecimal margin = BigDecimal.ZERO;

        StringBuilder balanceidsTag = new StringBuilder();
        Long balanceid_export = null;
        String exportflag_export = null;
        String exportflagbak_export = null;
        StringBuilder costadjustbillids_export_builder = new StringBuilder();
        Long costadjustbillid_export = null;

        Field[] fields = resultMeta.getFields();
        Object[] values = new Object[fields.length];

        StringBuilder balanceids_tag_tmp = new StringBuilder();

        List<List<String>> balanceList = new ArrayList<>();

        for (RowX rowX : iterable) {
            for (int i = 0; i < rowMeta.getFields().length; i++) {
                // Only the input-width slots are copied, which leaves the trailing balanceids_tag
                // slot to be filled after the loop. Lookups by name work because the leading
                // result fields are the input fields in the same order.
                values[i] = rowX.get(resultMeta.getFieldIndex(fields[i].getName()));
            }

            periodendqty = sum(rowX, "periodendqty", periodendqty);
            periodendactualcost = sum(rowX, "periodendactualcost", periodendactualcost);
            margin = sum(rowX, "margin", margin);

            Long costadjustbillid = rowX.getLong(resultMeta.getFieldIndex("costadjustbillid"));
            values[resultMeta.getFieldIndex("costadjustbillid")] = costadjustbillid;

            Long cur_balanceid = rowX.getLong(resultMeta.getFieldIndex("balanceid"));
            String cur_exportflag = rowX.getString(resultMeta.getFieldIndex("exportflag"));
            // Only nullness is checked, so the last row with any exportflag, even an empty one,
            // supplies balanceid and both flag values.
            if (cur_exportflag != null) {
                balanceid_export = cur_balanceid;
                exportflag_export = cur_exportflag;
                exportflagbak_export = cur_exportflag;
            }
            // Bill numbers are copied only for non-zero ids. Export rows also gather their ids
            // into a comma-led list, e.g. ids 5 then 9 give ",5,9", and the last one (9) becomes
            // costadjustbillid.
            if (null != costadjustbillid && costadjustbillid != 0L) {
                String costadjustbillno = rowX.getString(resultMeta.getFieldIndex("costadjustbillno"));
                values[resultMeta.getFieldIndex("costadjustbillno")] = costadjustbillno;

                if (cur_exportflag != null) {
                    costadjustbillids_export_builder.append(",").append(costadjustbillid);
                    costadjustbillid_export = costadjustbillid;
                }
            }

            Set<String> allfields = Stream.of(resultMeta.getFields()).map(s -> s.getName()).collect(Collectors.toSet());
            // The field is present only when the input layout already has it; otherwise the
            // id-list fallback below is used.
            if (allfields.contains("balanceids_tag_tmp")) {
                String cur_balanceids_tag_tmp = rowX.getString(resultMeta.getFieldIndex("balanceids_tag_tmp"));
                if (cur_balanceids_tag_tmp != null) {
                    balanceids_tag_tmp = balanceids_tag_tmp.append(cur_balanceids_tag_tmp);
                }

                // Empty strings are not parsed, so they add nothing to balanceList.
                if (!StringUtils.isEmpty(cur_balanceids_tag_tmp)) {
                    balanceList.add(JSONObject.parseObject(cur_balanceids_tag_tmp, List.class));
                }
            }

            // A null id is recorded as 0. Example: ids 4 and null give ",4,0".
            long id = rowX.getLong(resultMeta.getFieldIndex("id")) == null ? 0L : rowX.getLong(resultMeta.getFieldIndex("id"));
            balanceidsTag.append(",").append(id);

        }

        // These assignments override the last row's copies. costadjustbillno gets the label even
        // when no export row had a bill id, and the id list is then "".
        if (exportflag_export != null) {

            values[resultMeta.getFieldIndex("balanceid")] = balanceid_export;
            values[resultMeta.getFieldIndex("exportflag")] = exportflag_export;
            values[resultMeta.getFieldIndex("exportflagbak")] = exportflagbak_export;
            values[resultMeta.getFieldIndex("costadjustbillno")] = ResManager.loadKDString("联查", "ExceCostSummaryBillPlugin_52", "fi-cal-formplugin", new Object[0]);
            values[resultMeta.getFieldIndex("costadjustbillid")] = costadjustbillid_export;
            values[resultMeta.getFieldIndex("costadjustbillids")] = costadjustbillids_export_builder.toString();
            values[resultMeta.getFieldIndex("costadjustbillids_tag")] = costadjustbillids_export_builder.toString();
        }

        values[resultMeta.getFieldIndex("periodendqty")] = periodendqty;
        values[resultMeta.getFieldIndex("periodendactualcost")] = periodendactualcost;
        values[resultMeta.getFieldIndex("margin")] = margin;

        // JSON is used when any row had non-empty balanceids_tag_tmp. Example: ["a"] and ["b","c"]
        // give [["a"],["b","c"]]; otherwise the ",4,0" style id list is used.
        if (!StringUtils.isEmpty(balanceids_tag_tmp.toString()) ) {
            values[resultMeta.getFieldIndex("balanceids_tag")] = JSONObject.toJSONString(balanceList);
        } else {
            values[resultMeta.getFieldIndex("balanceids_tag")] = balanceidsTag.toString();
        }
        collector.collect(new RowX(values));
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultMeta;
    }

    private BigDecimal sum(RowX rowX, String field, BigDecimal value) {
        // Reads through resultMeta, which matches the input positions, and treats null as zero so
        // one missing value does not break the running total.
        BigDecimal fieldValue = rowX.getBigDecimal(resultMeta.getFieldIndex(field));
        if (fieldValue == null) {
            fieldValue = BigDecimal.ZERO;
        }
        return value.add(fieldValue);
    }

    // input fields plus a trailing "balanceids_tag" string field
    private RowMeta buildResultMeta() {
        Field[] fields = rowMeta.getFields();
        Field[] resultFields = new Field[fields.length + 1];
        for (int i = 0; i < resultFields.length; i++) {
            if (i == fields.length) {
                resultFields[i] = new Field("balanceids_tag", DataType.StringType);
            } else {
                resultFields[i] = fields[i];
            }
        }
        return new RowMeta(resultFields);
    }
}
