/*
 * Rewrites one write-off row in place so that it reports in the period and columns the summary
 * report expects. It moves the write-off period into the period column, copies the base quantity
 * and actual amount into the write-off columns, and stamps the block flag. It can substitute
 * processing cost for the actual amount, or pin the period to the report's start period, depending
 * on the block flag.
 */
package kd.fi.cal.report.newreport.estimatesumrpt.function;

import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.estimatesumrpt.common.EstimateSumRptParam;

public class PeriodWFMapFunction extends MapFunction {
   private static final long serialVersionUID = 1L;
   private RowMeta rowMeta;
   private EstimateSumRptParam reportParam;
   private String blockFlag;
   private boolean isDealProcess;
   /**
    * Business object types whose rows use processcost as their actual amount when process handling
    * is on.
    */
   private Set<String> omInObjectSet;

   public PeriodWFMapFunction(RowMeta rowMeta, EstimateSumRptParam reportParam, String blockFlag, boolean isDealProcess, Set<String> omInObjectSet) {
      this.rowMeta = rowMeta;
      this.reportParam = reportParam;
      this.blockFlag = blockFlag;
      this.isDealProcess = isDealProcess;
      this.omInObjectSet = omInObjectSet;
   }

   public RowMeta getResultRowMeta() {
      return this.rowMeta;
   }

   /**
    * Column indexes are looked up on every call, and the same row object is changed and returned
    * rather than copied.
    */
   public RowX map(RowX rowX) {
      int baseQtyIdx = this.rowMeta.getFieldIndex("baseqty");
      int periodWFQtyIdx = this.rowMeta.getFieldIndex("periodwriteoffqty");
      int actualAmountIdx = this.rowMeta.getFieldIndex("actualamount");
      int periodInAmountIdx = this.rowMeta.getFieldIndex("periodinamount");
      int periodWFAmountIdx = this.rowMeta.getFieldIndex("periodwriteoffamount");
      int periodIdx = this.rowMeta.getFieldIndex("period");
      int wfPeriodIdx = this.rowMeta.getFieldIndex("writeoffperiod");
      int blockFlagIdx = this.rowMeta.getFieldIndex("blockflag");
      // The substitution applies only outside the adjustbill block and when isDealProcess is set;
      // it runs before the write-off amount is copied, so that amount picks up the processing
      // cost.
      if (!"adjustbill".equals(this.blockFlag) && this.isDealProcess) {
         int bizObjectIdx = this.rowMeta.getFieldIndex("bizentityobject");
         if (this.omInObjectSet.contains(rowX.getString(bizObjectIdx))) {
            int processCostIdx = this.rowMeta.getFieldIndex("processcost");
            rowX.set(actualAmountIdx, rowX.getBigDecimal(processCostIdx));
         }
      }

      // The row is placed in the period it was written off in, not the period carried on the
      // source row.
      rowX.set(periodIdx, rowX.getLong(wfPeriodIdx));
      rowX.set(periodWFQtyIdx, rowX.getBigDecimal(baseQtyIdx));
      rowX.set(periodWFAmountIdx, rowX.getBigDecimal(actualAmountIdx));
      // Adjustment bill rows also count their amount as an in-period amount, in addition to the
      // write-off amount.
      if ("adjustbill".equals(this.blockFlag)) {
         rowX.set(periodInAmountIdx, rowX.getBigDecimal(actualAmountIdx));
      }

      rowX.set(blockFlagIdx, this.blockFlag);
      // This must follow the period assignment above, or it would be overwritten; rows in the
      // beforePDWF block are all moved to the report's start period.
      if ("beforePDWF".equals(this.blockFlag)) {
         rowX.set(periodIdx, this.reportParam.getStartPeriodId());
      }

      return rowX;
   }
}
