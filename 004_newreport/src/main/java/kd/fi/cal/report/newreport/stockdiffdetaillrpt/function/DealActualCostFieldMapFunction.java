/*
 * Fills each total amount column in place as the sum of its difference and standard parts: in,
 * out, period-end, and the bak copy of in. It relies on earlier steps, such as the two selects
 * mappers, having put non-null values into all eight part columns, since BigDecimal.add does not
 * accept null. Each total is overwritten, so any value already in a total column is discarded.
 */
package kd.fi.cal.report.newreport.stockdiffdetaillrpt.function;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * 按照“实际成本=计划成本+差异“计算金额字段
 * 本期入库金额：差异本期入库金额 + 标准本期入库金额
 * 本期出库金额、期末金额同理
 *
 */
public class DealActualCostFieldMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;
    private RowMeta rowMeta;

    public DealActualCostFieldMapFunction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    @Override
    public RowX map(RowX rowX) {
        // Example: a difference of 100 and a standard amount of -100 give periodinamount 0; 30 and
        // 50 give 80.
        int periodinamountIndex = rowMeta.getFieldIndex("periodinamount");
        int periodindifferamountIndex = rowMeta.getFieldIndex("periodindifferamount");
        BigDecimal periodindifferamount = rowX.getBigDecimal(periodindifferamountIndex);
        int periodinstandardamountIndex = rowMeta.getFieldIndex("periodinstandardamount");
        BigDecimal periodinstandardamount = rowX.getBigDecimal(periodinstandardamountIndex);
        rowX.set(periodinamountIndex, periodindifferamount.add(periodinstandardamount));

        // The zero written first is replaced by the sum two statements later.
        int periodoutamountIndex = rowMeta.getFieldIndex("periodoutamount");
        rowX.set(periodoutamountIndex, BigDecimal.ZERO);
        int periodoutdifferamountIndex = rowMeta.getFieldIndex("periodoutdifferamount");
        int periodoutstandardamountIndex = rowMeta.getFieldIndex("periodoutstandardamount");
        BigDecimal periodoutdifferamount = rowX.getBigDecimal(periodoutdifferamountIndex);
        BigDecimal periodoutstandardamount = rowX.getBigDecimal(periodoutstandardamountIndex);
        rowX.set(periodoutamountIndex, periodoutdifferamount.add(periodoutstandardamount));

        // Both selects mappers leave the period-end parts at zero, so rows coming straight from
        // them get a periodendamount of 0.
        int periodendamountIndex = rowMeta.getFieldIndex("periodendamount");
        int periodenddifferamountIndex = rowMeta.getFieldIndex("periodenddifferamount");
        int periodendstandardamountIndex = rowMeta.getFieldIndex("periodendstandardamount");
        BigDecimal periodenddifferamount = rowX.getBigDecimal(periodenddifferamountIndex);
        BigDecimal periodendstandardamount = rowX.getBigDecimal(periodendstandardamountIndex);
        rowX.set(periodendamountIndex, periodenddifferamount.add(periodendstandardamount));

        int periodinamountbakIndex = rowMeta.getFieldIndex("periodinamountbak");
        int periodindifferamountbakIndex = rowMeta.getFieldIndex("periodindifferamountbak");
        int periodinstandardamountbakIndex = rowMeta.getFieldIndex("periodinstandardamountbak");
        BigDecimal periodindifferamountbak = rowX.getBigDecimal(periodindifferamountbakIndex);
        BigDecimal periodinstandardamountbak = rowX.getBigDecimal(periodinstandardamountbakIndex);
        rowX.set(periodinamountbakIndex, periodindifferamountbak.add(periodinstandardamountbak));

        return rowX;
    }


}
