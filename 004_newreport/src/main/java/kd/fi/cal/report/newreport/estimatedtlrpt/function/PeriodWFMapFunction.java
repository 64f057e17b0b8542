/*
 * Maps each row of a write-off block. The row is moved to its write-off period, and its base
 * quantity and actual amount become the period write-off figures. Its entry id is replaced by the
 * sub-entry id and it is tagged with the block label. When the label is "adjustbill", the actual
 * amount is also placed in the period-in amount.
 */
package kd.fi.cal.report.newreport.estimatedtlrpt.function;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.estimatedtlrpt.EstimateDtlRptParam;

public class PeriodWFMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;
    private RowMeta rowMeta;
    private String blockFlag;

    public PeriodWFMapFunction(RowMeta rowMeta, EstimateDtlRptParam reportParam, String blockFlag) {
        this.rowMeta = rowMeta;
        this.blockFlag = blockFlag;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }

    @Override
    public RowX map(RowX rowX) {

        int entryIdx = rowMeta.getFieldIndex("entryid");
        int subEntryIdx = rowMeta.getFieldIndex("subentryid");
        int baseQtyIdx = rowMeta.getFieldIndex("baseqty");
        int periodWFQtyIdx = rowMeta.getFieldIndex("periodwriteoffqty");
        int actualAmountIdx = rowMeta.getFieldIndex("actualamount");
        int periodInAmountIdx = rowMeta.getFieldIndex("periodinamount");
        int periodWFAmountIdx = rowMeta.getFieldIndex("periodwriteoffamount");
        int periodIdx = rowMeta.getFieldIndex("period");
        int wfPeriodIdx = rowMeta.getFieldIndex("writeoffperiod");
        int blockFlagIdx = rowMeta.getFieldIndex("blockflag");

        // This overwrites the row's own period, so any later step reading "period" sees the
        // write-off period.
        rowX.set(periodIdx, rowX.getLong(wfPeriodIdx));  // 期间取核销期间

        if("adjustbill".equals(blockFlag))  //调整单的调整金额同时计入本期金额
            rowX.set(periodInAmountIdx, rowX.getBigDecimal(actualAmountIdx));

        // The same actual amount feeds the write-off amount here. For an adjustbill row it also
        // went into the period-in amount above, so both columns hold it.
        rowX.set(periodWFQtyIdx, rowX.getBigDecimal(baseQtyIdx));
        rowX.set(periodWFAmountIdx, rowX.getBigDecimal(actualAmountIdx));
        // Later steps that sort or key on entryid, such as the subtotal sort, now see the
        // sub-entry id.
        rowX.set(entryIdx, rowX.getLong(subEntryIdx));
        rowX.set(blockFlagIdx, blockFlag);

        return rowX;
    }
}
