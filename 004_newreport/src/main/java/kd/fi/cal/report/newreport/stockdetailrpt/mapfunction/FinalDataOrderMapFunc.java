/*
 * Rebuilds each row as an array laid out by the given row meta, copying every meta field from the
 * input row by name. It then blanks detail columns on two kinds of rows: a "total" row loses its
 * material, and a "period_all_detail" row loses its cost element and subelement and gets billid 0.
 * The output uses the same meta.
 */
package kd.fi.cal.report.newreport.stockdetailrpt.mapfunction;

import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailUtils;

public class FinalDataOrderMapFunc extends MapFunction {
    RowMeta rowMeta;

    public FinalDataOrderMapFunc(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public Object[] map(Row row) {
        Object[] newRow = new Object[this.rowMeta.getFieldCount()];
        for (String fieldName : this.rowMeta.getFieldNames()) {
            final int fieldIndex = this.rowMeta.getFieldIndex(fieldName);
            newRow[fieldIndex] = row.get(fieldName);
        }


        String bizentityobject = StockDetailUtils.getStringDefaultOrValue(row, this.rowMeta, "bizentityobject");
        if ("total".equals(bizentityobject)) {
            int materialIndex = rowMeta.getFieldIndex("material");
            newRow[materialIndex] = null;
        }
        if ("period_all_detail".equals(bizentityobject)) {
            int costelementIndex = rowMeta.getFieldIndex("costelement");
            newRow[costelementIndex] = null;
            int costsubelementIndex = rowMeta.getFieldIndex("costsubelement");
            newRow[costsubelementIndex] = null;
            int billIdIndex = rowMeta.getFieldIndex("billid");
            // billid gets 0L rather than null, unlike the other columns cleared on these rows.
            newRow[billIdIndex] = 0L;
        }
        return newRow;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }
}
