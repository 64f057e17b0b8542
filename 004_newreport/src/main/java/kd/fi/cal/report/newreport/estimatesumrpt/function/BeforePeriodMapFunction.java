/*
 * Turns in-period movement into an opening position. For each row, period-in minus period
 * write-off, for both quantity and amount, becomes the before-period value. The four period
 * columns are then cleared, so the row carries only opening figures.
 */
package kd.fi.cal.report.newreport.estimatesumrpt.function;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

public class BeforePeriodMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;
    private RowMeta rowMeta;

    public BeforePeriodMapFunction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    public RowX map(RowX rowX) {
        int periodInQtyIdx = rowMeta.getFieldIndex("periodinqty");
        int periodWFQtyIdx = rowMeta.getFieldIndex("periodwriteoffqty");
        int beforePDQtyIdx = rowMeta.getFieldIndex("beforeperiodqty");
        int periodInAmountIdx = rowMeta.getFieldIndex("periodinamount");
        int periodWFAmountIdx = rowMeta.getFieldIndex("periodwriteoffamount");
        int beforePDAmountIdx = rowMeta.getFieldIndex("beforeperiodamount");
        //把期间数据转为期初数据
        rowX.set(beforePDQtyIdx, rowX.getBigDecimal(periodInQtyIdx).subtract(rowX.getBigDecimal(periodWFQtyIdx)));
        rowX.set(beforePDAmountIdx, rowX.getBigDecimal(periodInAmountIdx).subtract(rowX.getBigDecimal(periodWFAmountIdx)));
        //期间数量、期间金额、期间冲销数量、期间冲销金额清零
        rowX.set(periodInQtyIdx, BigDecimal.ZERO);
        rowX.set(periodInAmountIdx, BigDecimal.ZERO);
        rowX.set(periodWFQtyIdx, BigDecimal.ZERO);
        rowX.set(periodWFAmountIdx, BigDecimal.ZERO);
        return rowX;
    }
}
