/*
 * Per-row map step that parses the JSON list in balanceids_tag_tmp, wraps it as the only element
 * of an outer list, and writes that nested JSON into balanceids_tag, returning the same row with
 * its layout unchanged.
 */
package kd.fi.cal.formplugin.summary;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

public class ExceCostDetailFieldFunction extends MapFunction {
    private RowMeta rowMeta;

    public ExceCostDetailFieldFunction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public RowX map(RowX rowX) {
        String balanceids_tag_tmp = rowX.getString(rowMeta.getFieldIndex("balanceids_tag_tmp"));
        List<String> list = JSONObject.parseObject(balanceids_tag_tmp, List.class);
        List<List<String>> cur = new ArrayList<>();
        // Example: ["a","b"] becomes [["a","b"]]. This is the same nested list-of-lists shape that
        // the summary group step builds from several rows.
        cur.add(list);
        rowX.set(rowMeta.getFieldIndex("balanceids_tag"), JSONObject.toJSONString(cur));
        return rowX;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
