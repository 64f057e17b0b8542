/*
 * Marks a source row as an in-period movement. The base quantity and actual amount are copied into
 * period-in quantity and amount, and the block flag given at construction is stamped on the row.
 * With process handling on and the row's business object in the set, the process cost first
 * replaces the actual amount. When the flag is "beforePDOut", the row's period is set to the
 * report's start period id.
 */
package kd.fi.cal.report.newreport.estimatesumrpt.function;

import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.estimatesumrpt.common.EstimateSumRptParam;

public class PeriodOutMapFunction extends MapFunction {
    private static final long serialVersionUID = 1L;
    private RowMeta rowMeta;
    private EstimateSumRptParam reportParam;
    private String blockFlag;
    private boolean isDealProcess;
    private Set<String> omInObjectSet;

    public PeriodOutMapFunction(RowMeta rowMeta, EstimateSumRptParam reportParam, String blockFlag, boolean isDealProcess, Set<String> omInObjectSet) {
        this.rowMeta = rowMeta;
        this.reportParam = reportParam;
        this.blockFlag = blockFlag;
        this.isDealProcess = isDealProcess;
        this.omInObjectSet = omInObjectSet;
    }

    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    public RowX map(RowX rowX) {
        int baseQtyIdx = rowMeta.getFieldIndex("baseqty");
        int periodInQtyIdx = rowMeta.getFieldIndex("periodinqty");
        int actualAmountIdx = rowMeta.getFieldIndex("actualamount");
        int periodInAmountIdx = rowMeta.getFieldIndex("periodinamount");
        int periodIdx = rowMeta.getFieldIndex("period");
        int blockFlagIdx = rowMeta.getFieldIndex("blockflag");
        if (isDealProcess) {
            //业务对象在集合内时，实际金额取加工费
            int bizObjectIdx = rowMeta.getFieldIndex("bizentityobject");

            if (omInObjectSet.contains(rowX.getString(bizObjectIdx))) {
                int processCostIdx = rowMeta.getFieldIndex("processcost");
                rowX.set(actualAmountIdx, rowX.getBigDecimal(processCostIdx));
            }
        }

        // Reads the actual amount after the possible substitution above, so for matching objects
        // the process cost, rather than the original amount, becomes period-in amount.
        rowX.set(periodInQtyIdx, rowX.getBigDecimal(baseQtyIdx));
        rowX.set(periodInAmountIdx, rowX.getBigDecimal(actualAmountIdx));
        rowX.set(blockFlagIdx, this.blockFlag);
        // Only this exact flag value rewrites the period; any other flag, including null, keeps
        // the row's own period.
        if ("beforePDOut".equals(blockFlag)) {
            rowX.set(periodIdx, this.reportParam.getStartPeriodId());
        }
        return rowX;
    }
}
