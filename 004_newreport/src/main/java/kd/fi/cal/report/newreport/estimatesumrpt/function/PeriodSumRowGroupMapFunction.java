/*
 * Collapses each group of report rows into a single subtotal row that uses the same column layout
 * as the input. Identity columns take the first non-null value seen, and the material number
 * column is replaced by a localized label. The base unit and currency come from the rows with the
 * highest quantity and amount precision. The ten quantity and amount measures are summed. Every
 * other column gets a default value for its type, and exactly one row is sent to the collector per
 * group.
 */
package kd.fi.cal.report.newreport.estimatesumrpt.function;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Iterator;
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

public class PeriodSumRowGroupMapFunction extends GroupReduceFunction {
   /**
    * One layout serves two purposes: it is used to read input columns by name and to size and fill
    * the output row, so input and output share the same columns.
    */
   private RowMeta rowMeta;

   public PeriodSumRowGroupMapFunction(RowMeta rowMeta) {
      this.rowMeta = rowMeta;
   }

   public void reduce(Iterable<RowX> iterable, Collector collector) {
      // The row is sized to the full layout, and every column is filled below, either explicitly
      // or by the default loop.
      RowX periodSumRowX = new RowX(rowMeta.getFieldCount());
      int calOrgIdx = rowMeta.getFieldIndex("calorg");
      int costAccountIdx = rowMeta.getFieldIndex("costaccount");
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


      Long calorg = null;
      Long costaccount = null;
      // A localized label loaded by resource key replaces the material number, so the row reads as
      // a subtotal; every group gets the same text.
      String materialnum = ResManager.loadKDString("\u672c\u671f\u5c0f\u8ba1", "StockEstimateGroupQueryPlugin_18", "fi-cal-report", new Object[0]);
      Long period = null;
      Long periodtype = null;
      // Both precisions start at 0, so a row must report a precision above 0 to set the unit or
      // currency; if no row does, baseunit and currency stay null.
      int precision = 0;
      int amtprecision = 0;
      Long baseunit = null;
      Long currency = null;

      // The sums start at zero, so a group whose rows contribute nothing yields zero measures
      // rather than nulls.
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

      Iterator<RowX> iterator = iterable.iterator();
      while(iterator.hasNext()) {
         RowX rowX = iterator.next();
         // The first non-null value wins: a null in the first row lets a later row fill it, and
         // any differing values in later rows are ignored.
         if (calorg == null) {
            calorg = rowX.getLong(calOrgIdx);
         }
         if (costaccount == null) {
            costaccount = rowX.getLong(costAccountIdx);
         }
         if (period == null) {
            period = rowX.getLong(periodIdx);
         }
         if (periodtype == null) {
            periodtype = rowX.getLong(periodTypeIdx);
         }

         // keep the base unit and currency of the row with the highest precision
         if (rowX.getInteger(precisionIdx).intValue() > precision) {
            precision = rowX.getInteger(precisionIdx);
            baseunit = rowX.getLong(baseunitIdx);
         }

         if (rowX.getInteger(amtPrecisionIdx).intValue() > amtprecision) {
            amtprecision = rowX.getInteger(amtPrecisionIdx);
            currency = rowX.getLong(currencyIdx);
         }
         // Each row's value in these ten columns must be non-null for add to succeed; the exact
         // decimal sum is kept without rounding.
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

      // An empty group still reaches this point and emits a row with null keys, precision 0, null
      // unit and currency, and zero sums.
      periodSumRowX.set(calOrgIdx, calorg);
      periodSumRowX.set(costAccountIdx, costaccount);
      periodSumRowX.set(materialNumIdx, materialnum);
      periodSumRowX.set(periodIdx, period);
      periodSumRowX.set(periodTypeIdx, periodtype);

      periodSumRowX.set(precisionIdx, precision);
      periodSumRowX.set(baseunitIdx, baseunit);

      periodSumRowX.set(amtPrecisionIdx, amtprecision);
      periodSumRowX.set(currencyIdx, currency);

      periodSumRowX.set(beforeperiodqtyIdx, beforeperiodqty);
      periodSumRowX.set(beforeperiodamountIdx, beforeperiodamount);
      periodSumRowX.set(periodinqtyIdx, periodinqty);
      periodSumRowX.set(periodinamountIdx, periodinamount);
      periodSumRowX.set(periodwriteoffqtyIdx, periodwriteoffqty);
      periodSumRowX.set(periodwriteoffamountIdx, periodwriteoffamount);
      periodSumRowX.set(periodnotwriteoffqtyIdx, periodnotwriteoffqty);
      periodSumRowX.set(periodnotwriteoffamountIdx, periodnotwriteoffamount);
      periodSumRowX.set(periodendqtyIdx, periodendqty);
      periodSumRowX.set(periodendamountIdx, periodendamount);

      // These are the indexes already written above, collected so the default loop below does not
      // overwrite them.
      Set<Integer> existFieldIdSet = new HashSet<>(16);
      existFieldIdSet.add(calOrgIdx);
      existFieldIdSet.add(costAccountIdx);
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

      // Any column not listed gets a value by type: "" for strings, 0 for integers, 0L for longs,
      // zero for decimals, and null for any other type.
      for(int fieldIdx = 0; fieldIdx < rowMeta.getFieldCount(); ++fieldIdx) {
         if (!existFieldIdSet.contains(fieldIdx)) {
            DataType fieldtype = rowMeta.getField(fieldIdx).getDataType();
            if (fieldtype instanceof StringType) {
               periodSumRowX.set(fieldIdx, "");
            } else if (fieldtype instanceof IntegerType) {
               periodSumRowX.set(fieldIdx, 0);
            } else if (fieldtype instanceof LongType) {
               periodSumRowX.set(fieldIdx, 0L);
            } else if (fieldtype instanceof BigDecimalType) {
               periodSumRowX.set(fieldIdx, BigDecimal.ZERO);
            } else {
               periodSumRowX.set(fieldIdx, null);
            }
         }
      }

      // Exactly one collected row per group, whatever the group size.
      collector.collect(periodSumRowX);
   }

   /**
    * The output layout is the input layout, so downstream steps see the same column names and
    * indexes.
    */
   public RowMeta getResultRowMeta() {
      return this.rowMeta;
   }
}
