/*
 * Fills a row's period-end quantity and amount as opening plus in-period minus written-off,
 * changing the row in place.
 */
package kd.fi.cal.report.newreport.estimatesumrpt.function;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

public class SinglePeriodMapFunction extends MapFunction {
   private static final long serialVersionUID = 1L;
   private RowMeta rowMeta;

   public SinglePeriodMapFunction(RowMeta rowMeta) {
      this.rowMeta = rowMeta;
   }

   public RowMeta getResultRowMeta() {
      return this.rowMeta;
   }

   public RowX map(RowX rowX) {
      int beforePDQtyIdx = this.rowMeta.getFieldIndex("beforeperiodqty");
      int periodINQtyIdx = this.rowMeta.getFieldIndex("periodinqty");
      int periodWFQtyIdx = this.rowMeta.getFieldIndex("periodwriteoffqty");
      int periodEndqtyIdx = this.rowMeta.getFieldIndex("periodendqty");
      int beforePDAmountIdx = this.rowMeta.getFieldIndex("beforeperiodamount");
      int periodInAmountIdx = this.rowMeta.getFieldIndex("periodinamount");
      int periodWFAmountIdx = this.rowMeta.getFieldIndex("periodwriteoffamount");
      int periodEndAmountIdx = this.rowMeta.getFieldIndex("periodendamount");
      // Period end equals before plus in minus write-off; for example, 10 + (5 − 3) = 12. All
      // three inputs must be non-null.
      rowX.set(periodEndqtyIdx, rowX.getBigDecimal(beforePDQtyIdx).add(rowX.getBigDecimal(periodINQtyIdx).subtract(rowX.getBigDecimal(periodWFQtyIdx))));
      // The same formula is applied to amounts, while the not-written-off columns are left
      // unchanged.
      rowX.set(periodEndAmountIdx, rowX.getBigDecimal(beforePDAmountIdx).add(rowX.getBigDecimal(periodInAmountIdx).subtract(rowX.getBigDecimal(periodWFAmountIdx))));
      return rowX;
   }
}
