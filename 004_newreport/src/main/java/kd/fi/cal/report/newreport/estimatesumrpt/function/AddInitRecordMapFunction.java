/*
 * Folds a row's opening balance into its running balances: the init quantity and init amount are
 * added to both the before-period and the period-end quantity and amount, and the same row is
 * returned with its meta unchanged.
 */
package kd.fi.cal.report.newreport.estimatesumrpt.function;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

public class AddInitRecordMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;
    private RowMeta rowMeta;

    public AddInitRecordMapFunction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    /**
     * All six fields must hold non-null BigDecimals, since each is read and added to. For example,
     * beforeperiodqty 5, periodendqty 8 and initqty 2 become 7 and 10, while initqty itself stays
     * 2.
     */
    public RowX map(RowX rowX) {
        int initQtyIdx = rowMeta.getFieldIndex("initqty");
        int initAmountIdx = rowMeta.getFieldIndex("initamount");
        int beforePeriodQtyIdx = rowMeta.getFieldIndex("beforeperiodqty");
        int periodEndQtyIdx = rowMeta.getFieldIndex("periodendqty");
        int beforePeriodAmountIdx = rowMeta.getFieldIndex("beforeperiodamount");
        int periodEndAmountIdx = rowMeta.getFieldIndex("periodendamount");
        rowX.set(beforePeriodQtyIdx, rowX.getBigDecimal(beforePeriodQtyIdx).add(rowX.getBigDecimal(initQtyIdx)));
        rowX.set(periodEndQtyIdx, rowX.getBigDecimal(periodEndQtyIdx).add(rowX.getBigDecimal(initQtyIdx)));
        rowX.set(beforePeriodAmountIdx, rowX.getBigDecimal(beforePeriodAmountIdx).add(rowX.getBigDecimal(initAmountIdx)));
        rowX.set(periodEndAmountIdx, rowX.getBigDecimal(periodEndAmountIdx).add(rowX.getBigDecimal(initAmountIdx)));
        return rowX;
    }
}
