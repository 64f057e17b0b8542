/*
 * Works row by row with the layout unchanged. Every field it reads or writes is looked up by name
 * in that layout, so it relies on the layout containing all of them.
 */
package kd.fi.cal.report.newreport.stockdiffdetaillrpt.function;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.stockdiffdetaillrpt.StockDiffDetailReportParam;

/**
 * 生成期初零数据：关联到的期初余额（数量、实际成本、差异、标准成本）放入收入bak列，
 * 计算期末时从它起算；收入、发出、期末各列和单价置0。没有期初余额的期间为0。
 */
public class PeriodinAmountBakMapFuction extends MapFunction {

    private static final long serialVersionUID = 1L;
    private RowMeta rowMeta;

    public PeriodinAmountBakMapFuction(RowMeta rowMeta, StockDiffDetailReportParam reportparam) {
        this.rowMeta = rowMeta;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    @Override
    public RowX map(RowX rowX) {
        // Example: opening quantity 5 and opening actual cost 50 become periodinqtybak 5 and
        // periodinamountbak 50, while periodinqty and periodinamount become 0.
        rowX.set(rowMeta.getFieldIndex("periodinqtybak"), getValue(rowX, "periodbeginqty"));
        rowX.set(rowMeta.getFieldIndex("periodinamountbak"), getValue(rowX, "periodbeginactualcost"));
        rowX.set(rowMeta.getFieldIndex("periodindifferamountbak"), getValue(rowX, "periodbegincostdiff"));
        rowX.set(rowMeta.getFieldIndex("periodinstandardamountbak"), getValue(rowX, "beginstandardcost"));

        // Zeroing runs after the bak columns are set, and none of the four opening source columns
        // is in this list, so the opening values are read intact.
        for (String zeroField : new String[]{"periodinqty", "periodinamount", "periodindifferamount",
                "periodinstandardamount", "periodoutqty", "periodoutamount", "periodoutdifferamount",
                "periodoutstandardamount", "periodendqty", "periodendamount", "periodenddifferamount",
                "periodendstandardamount", "unitprice"}) {
            rowX.set(rowMeta.getFieldIndex(zeroField), BigDecimal.ZERO);
        }
        return rowX;
    }

    private BigDecimal getValue(RowX rowX, String field) {
        BigDecimal value = rowX.getBigDecimal(rowMeta.getFieldIndex(field));
        return value == null ? BigDecimal.ZERO : value;
    }
}
