/*
 * Fills price columns and row-kind markers on each row in place, in one pass. For the in, out and
 * end sections it divides amount by quantity to ten decimal places; for in and out, the row's
 * unitprice takes precedence when both it and the quantity are non-zero. It then strips "_copy"
 * from bizentityobject. For rows whose cleaned name is in the color set, it turns a marker in
 * billtypename into a numeric linetype and clears billtypename. The row is returned with the
 * unchanged row meta.
 */
package kd.fi.cal.report.newreport.stockdetailrpt.reducefunction;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.util.StringUtils;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailUtils;

public class FinalDataPriceMapFunc extends MapFunction {
    private RowMeta rowMeta;
    /**
     * Names of bizentityobject values, compared after "_copy" is removed, whose rows get a
     * linetype; held by reference as passed in.
     */
    private Set<String> color;

    public FinalDataPriceMapFunc(RowMeta rowMeta, Set<String> color) {
        this.rowMeta = rowMeta;
        this.color = color;
    }

    @Override
    public RowX map(RowX rowX) {

        // Read once and reused as the preferred price for both the in and out sections below.
        BigDecimal unitprice = StockDetailUtils.getBigDecimalDefaultOrValue(rowX, rowMeta, "unitprice");
        String bizEntityObject = StockDetailUtils.getStringDefaultOrValue(rowX, this.rowMeta, "bizentityobject");

        /**
         * 本期入库单价 = 本期入库金额 / 本期入库数量(根据次数 统一赋值)
         * 保留10位小数。
         */
        BigDecimal periodinqty = StockDetailUtils.getBigDecimalDefaultOrValue(rowX, rowMeta, "periodinqty");
        BigDecimal periodinamount = StockDetailUtils.getBigDecimalDefaultOrValue(rowX, rowMeta, "periodinamount");
        // A zero quantity yields zero instead of dividing; e.g. amount 100 over quantity 3 gives
        // 33.3333333333 with HALF_UP at ten places.
        BigDecimal periodinprice = BigDecimal.ZERO.compareTo(periodinqty) == 0 ? BigDecimal.ZERO : periodinamount.divide(periodinqty, 10, RoundingMode.HALF_UP);
        // A non-zero unitprice wins over the computed price when the quantity is non-zero; if
        // neither branch applies, the existing periodinprice is left untouched rather than set to
        // zero.
        if (BigDecimal.ZERO.compareTo(periodinqty) != 0 && BigDecimal.ZERO.compareTo(unitprice) != 0) {
            StockDetailUtils.setRowValue(rowX, this.rowMeta, "periodinprice", unitprice);
        } else if (BigDecimal.ZERO.compareTo(periodinprice) != 0){
            StockDetailUtils.setRowValue(rowX, this.rowMeta, "periodinprice", periodinprice);
        }

        /**
         * 本期出库单价 = 本期出库金额 / 本期出库数量(根据次数 统一赋值)
         */
        BigDecimal periodoutqty = StockDetailUtils.getBigDecimalDefaultOrValue(rowX, rowMeta, "periodoutqty");
        BigDecimal periodoutamount = StockDetailUtils.getBigDecimalDefaultOrValue(rowX, rowMeta, "periodoutamount");
        BigDecimal periodoutprice = BigDecimal.ZERO.compareTo(periodoutqty) == 0 ? BigDecimal.ZERO : periodoutamount.divide(periodoutqty, 10, RoundingMode.HALF_UP);
        // Same precedence as for periodinprice: unitprice first, then a non-zero computed price,
        // otherwise the column keeps whatever value it had.
        if (BigDecimal.ZERO.compareTo(periodoutqty) != 0 && BigDecimal.ZERO.compareTo(unitprice) != 0) {
            StockDetailUtils.setRowValue(rowX, this.rowMeta, "periodoutprice", unitprice);
        } else if (BigDecimal.ZERO.compareTo(periodoutprice) != 0){
            StockDetailUtils.setRowValue(rowX, this.rowMeta, "periodoutprice", periodoutprice);
        }

        /**
         * 期末单价 = 期末金额 / 期末数量(根据次数给 统一赋值)
         */
        BigDecimal periodendqty = StockDetailUtils.getBigDecimalDefaultOrValue(rowX, rowMeta, "periodendqty");
        BigDecimal periodendamount = StockDetailUtils.getBigDecimalDefaultOrValue(rowX, rowMeta, "periodendamount");
        BigDecimal periodendprice = BigDecimal.ZERO.compareTo(periodendqty) == 0 ? BigDecimal.ZERO : periodendamount.divide(periodendqty, 10, RoundingMode.HALF_UP);
        // Unlike the in and out prices, the end price is always written, as zero when the end
        // quantity is zero, so any earlier value is overwritten.
        if (BigDecimal.ZERO.compareTo(periodendqty) == 0){
            StockDetailUtils.setRowValue(rowX, this.rowMeta, "periodendprice", BigDecimal.ZERO);
        } else {
            StockDetailUtils.setRowValue(rowX, this.rowMeta, "periodendprice", periodendprice);
        }

        /**
         * 将不同的数据 进行分别区分和赋值
         * 字段： billtypename
         * 给linetype 进行赋值
         * 1代表期初，2代表期末，3代表本期，4代表真正的累计，5代表年累计
         */

        bizEntityObject =bizEntityObject.replaceAll("_copy","");
        // replaceAll removed every "_copy" occurrence, not only a suffix, e.g. "abc_copy" becomes
        // "abc"; the cleaned name is written back before the color check below uses it.
        StockDetailUtils.setRowValue(rowX, this.rowMeta, "bizentityobject", bizEntityObject);

        if (this.color.contains(bizEntityObject)) {
            String billtypename = StockDetailUtils.getStringDefaultOrValue(rowX, this.rowMeta, "billtypename");
            // Rows without a billtypename return here with only the price and name updates
            // applied.
            if (StringUtils.isEmpty(billtypename)) {
                return rowX;
            }
            // Each of the five marker names maps to linetype 1 to 5, and its marker text is
            // cleared; any other billtypename falls through with linetype and billtypename left as
            // they were.
            switch (billtypename) {
                case "startPeriodName":
                    StockDetailUtils.setRowValue(rowX, this.rowMeta, "linetype", "1");
                    StockDetailUtils.setRowValue(rowX, this.rowMeta, "billtypename", "");
                    break;
                case "periodEndName":
                    StockDetailUtils.setRowValue(rowX, this.rowMeta, "linetype", "2");
                    StockDetailUtils.setRowValue(rowX, this.rowMeta, "billtypename", "");
                    break;
                case "periodTotalName":
                    StockDetailUtils.setRowValue(rowX, this.rowMeta, "linetype", "3");
                    StockDetailUtils.setRowValue(rowX, this.rowMeta, "billtypename", "");
                    break;
                case "totalName":
                    StockDetailUtils.setRowValue(rowX, this.rowMeta, "linetype", "4");
                    StockDetailUtils.setRowValue(rowX, this.rowMeta, "billtypename", "");
                    break;
                case "yearTotalName":
                    StockDetailUtils.setRowValue(rowX, this.rowMeta, "linetype", "5");
                    StockDetailUtils.setRowValue(rowX, this.rowMeta, "billtypename", "");
                    break;
            }
            return rowX;
        }

        // Names outside the color set skip linetype handling, keeping only the price and name
        // updates.
        return rowX;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }
}
