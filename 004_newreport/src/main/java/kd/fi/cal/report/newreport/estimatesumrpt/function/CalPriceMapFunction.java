/*
 * Derives a unit price for each row from its amount and quantity columns, for four stages:
 * before-period, period-in, period write-off and period end. Each price is the amount divided by
 * the quantity at ten decimal places with half-up rounding. A price is written only when its
 * quantity is non-zero; otherwise the row and its meta pass through unchanged. The constructor
 * accepts the report parameter but does not keep it.
 */
package kd.fi.cal.report.newreport.estimatesumrpt.function;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.estimatesumrpt.common.EstimateSumRptParam;

public class CalPriceMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;
    private RowMeta rowMeta;

    public CalPriceMapFunction(RowMeta rowMeta, EstimateSumRptParam reportParam) {
        this.rowMeta = rowMeta;
    }

    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    /**
     * The eight quantity and amount fields must be non-null, because compareTo and divide are
     * called on them directly.
     */
    public RowX map(RowX rowX) {
        int beforePDPriceIdx = rowMeta.getFieldIndex("beforeperiodprice");
        int periodInPriceIdx = rowMeta.getFieldIndex("periodinprice");
        int periodWFPriceIdx = rowMeta.getFieldIndex("periodwriteoffprice");
        int periodEndPriceIdx = rowMeta.getFieldIndex("periodendprice");
        int beforePDQtyIdx = rowMeta.getFieldIndex("beforeperiodqty");
        int periodInQtyIdx = rowMeta.getFieldIndex("periodinqty");
        int periodWFQtyIdx = rowMeta.getFieldIndex("periodwriteoffqty");
        int periodEndQtyIdx = rowMeta.getFieldIndex("periodendqty");
        int beforePDAmountIdx = rowMeta.getFieldIndex("beforeperiodamount");
        int periodInAmountIdx = rowMeta.getFieldIndex("periodinamount");
        int periodWFAmountIdx = rowMeta.getFieldIndex("periodwriteoffamount");
        int periodEndAmountIdx = rowMeta.getFieldIndex("periodendamount");
        BigDecimal beforePDQty = rowX.getBigDecimal(beforePDQtyIdx);
        BigDecimal periodInQty = rowX.getBigDecimal(periodInQtyIdx);
        BigDecimal periodWFQty = rowX.getBigDecimal(periodWFQtyIdx);
        BigDecimal periodEndQty = rowX.getBigDecimal(periodEndQtyIdx);
        BigDecimal beforePDAmount = rowX.getBigDecimal(beforePDAmountIdx);
        BigDecimal periodInAmount = rowX.getBigDecimal(periodInAmountIdx);
        BigDecimal periodWFAmount = rowX.getBigDecimal(periodWFAmountIdx);
        BigDecimal periodEndAmount = rowX.getBigDecimal(periodEndAmountIdx);
        // A zero quantity leaves the price column with whatever it already held, which avoids the
        // ArithmeticException that divide throws on a zero divisor. For example, amount 100 over
        // quantity 3 gives 33.3333333333.
        if (beforePDQty.compareTo(BigDecimal.ZERO) != 0) {
            rowX.set(beforePDPriceIdx, beforePDAmount.divide(beforePDQty, 10, RoundingMode.HALF_UP));
        }
        if (periodInQty.compareTo(BigDecimal.ZERO) != 0) {
            rowX.set(periodInPriceIdx, periodInAmount.divide(periodInQty, 10, RoundingMode.HALF_UP));
        }
        if (periodWFQty.compareTo(BigDecimal.ZERO) != 0) {
            rowX.set(periodWFPriceIdx, periodWFAmount.divide(periodWFQty, 10, RoundingMode.HALF_UP));
        }
        if (periodEndQty.compareTo(BigDecimal.ZERO) != 0) {
            rowX.set(periodEndPriceIdx, periodEndAmount.divide(periodEndQty, 10, RoundingMode.HALF_UP));
        }
        return rowX;
    }
}
