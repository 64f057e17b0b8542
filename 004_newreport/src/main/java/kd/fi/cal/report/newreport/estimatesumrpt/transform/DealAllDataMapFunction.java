/*
 * Row map that spreads each row's baseqty and actualamount into the report measure columns
 * according to its block. map copies blockflagValue into blockflag, then dealOut, dealWf and
 * dealInit each check the flag and act only on their own blocks. Outbound rows fill the period-in
 * measures, and init rows fill the init measures. Write-off and adjustment rows fill the write-off
 * measures and take their period from writeoffperiod. Before-period rows are moved onto the
 * report's start period. The result row meta is the input one, so every target column must already
 * exist.
 */
package kd.fi.cal.report.newreport.estimatesumrpt.transform;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.estimatesumrpt.common.EstimateSumRptParam;

public class DealAllDataMapFunction extends MapFunction {

    private static final long serialVersionUID = 5814858500979010282L;

    /**
     * Serves as both the input and the output layout. Field indexes are looked up from it on each
     * call.
     */
    private final RowMeta rowMeta;
    private final EstimateSumRptParam reportParam;

    public DealAllDataMapFunction(RowMeta rowMeta, EstimateSumRptParam rptParam) {
        this.rowMeta = rowMeta;
        this.reportParam = rptParam;
    }


    @Override
    public RowX map(RowX rowX) {
        int blockFlagIdx = rowMeta.getFieldIndex("blockflag");
        int blockFlagValueIdx = rowMeta.getFieldIndex("blockflagValue");
        // The copy must run before the deal methods, because each of them decides from blockflag.
        rowX.set(blockFlagIdx, rowX.getString(blockFlagValueIdx));
        // The flags checked by the three methods do not overlap, so at most one of them changes a
        // given row. Rows with any other flag pass through with only blockflag updated.
        dealOut(rowX);
        dealWf(rowX);
        dealInit(rowX);

        return rowX;
    }

    private void dealInit(RowX rowX) {
        int baseQtyIdx = rowMeta.getFieldIndex("baseqty");
        int initQtyIdx = rowMeta.getFieldIndex("initqty");
        int actualAmountIdx = rowMeta.getFieldIndex("actualamount");
        int initAmountIdx = rowMeta.getFieldIndex("initamount");
        int blockFlagIdx = rowMeta.getFieldIndex("blockflag");

        String blockFlag = rowX.getString(blockFlagIdx);
        boolean isNotCurDeal = !"periodInit".equals(blockFlag);
        if (isNotCurDeal) {
            return;
        }
        // Init rows put their quantity and amount into the init measures and keep their own
        // period.
        rowX.set(initQtyIdx,rowX.getBigDecimal(baseQtyIdx));
        rowX.set(initAmountIdx,rowX.getBigDecimal(actualAmountIdx));

    }

    private void dealWf(RowX rowX) {
        int baseQtyIdx = rowMeta.getFieldIndex("baseqty");
        int periodWFQtyIdx = rowMeta.getFieldIndex("periodwriteoffqty");
        int actualAmountIdx = rowMeta.getFieldIndex("actualamount");
        int periodInAmountIdx = rowMeta.getFieldIndex("periodinamount");
        int periodWFAmountIdx = rowMeta.getFieldIndex("periodwriteoffamount");
        int periodIdx = rowMeta.getFieldIndex("period");
        int wfPeriodIdx = rowMeta.getFieldIndex("writeoffperiod");

        int blockFlagIdx = rowMeta.getFieldIndex("blockflag");
        String blockFlag = rowX.getString(blockFlagIdx);
        boolean isNotCurDeal = !"periodWF".equals(blockFlag)
                && !"beforePDWF".equals(blockFlag)
                && !"adjustbill".equals(blockFlag);
        if (isNotCurDeal) {
            return;
        }
        // Write-off rows are moved to the period of the write-off. For beforePDWF this is
        // overwritten below, so a before-period write-off ends on the start period id.
        rowX.set(periodIdx, rowX.getLong(wfPeriodIdx));
        rowX.set(periodWFQtyIdx,rowX.getBigDecimal(baseQtyIdx));
        rowX.set(periodWFAmountIdx,rowX.getBigDecimal(actualAmountIdx));
        // 调整单金额同时计入本期入库金额
        if("adjustbill".equals(blockFlag)){
            // Adjustment amounts go to both the write-off amount and the period-in amount, while
            // the quantity goes only to the write-off quantity.
            rowX.set(periodInAmountIdx,rowX.getBigDecimal(actualAmountIdx));
        }
        rowX.set(blockFlagIdx,blockFlag);
        if("beforePDWF".equals(blockFlag)){
            rowX.set(periodIdx, this.reportParam.getStartPeriodId());
        }
    }

    private void dealOut(RowX rowX) {
        int blockFlagIdx = rowMeta.getFieldIndex("blockflag");
        String blockFlag = rowX.getString(blockFlagIdx);
        boolean isNotCurDeal = !"periodOut".equals(blockFlag) && !"beforePDOut".equals(blockFlag);
        if (isNotCurDeal) {
            return;
        }
        int baseQtyIdx = rowMeta.getFieldIndex("baseqty");
        int periodInQtyIdx = rowMeta.getFieldIndex("periodinqty");
        int actualAmountIdx = rowMeta.getFieldIndex("actualamount");
        int periodInAmountIdx = rowMeta.getFieldIndex("periodinamount");
        int periodIdx = rowMeta.getFieldIndex("period");
        // Outbound rows keep their own period unless they belong to the before-period block.
        rowX.set(periodInQtyIdx, rowX.getBigDecimal(baseQtyIdx));
        rowX.set(periodInAmountIdx, rowX.getBigDecimal(actualAmountIdx));
        if ("beforePDOut".equals(blockFlag)) {
            // Placing before-period outbound rows on the start period puts them in the same period
            // as the before-period write-offs.
            rowX.set(periodIdx,this.reportParam.getStartPeriodId());
        }
    }

    /**
     * The map adds no columns, so the input meta is returned as the result meta.
     */
    @Override
    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }
}
