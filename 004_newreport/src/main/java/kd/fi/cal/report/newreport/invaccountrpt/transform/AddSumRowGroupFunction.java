/*
 * Folds each group of inventory-account report rows into one total row and emits only that row, so
 * the grouped output holds one total per group in the input's column layout. reduce sums the
 * opening, receipt, issue and closing quantity columns for the costing side, the inventory side
 * and their difference, and picks a base unit for the total from the rows. getResultRowMeta hands
 * the input RowMeta back unchanged, which is why the total can be written using the same field
 * indexes it reads.
 */
package kd.fi.cal.report.newreport.invaccountrpt.transform;

import java.math.BigDecimal;
import java.util.Iterator;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.cal.report.newreport.invaccountrpt.InvAccountRptParam;

public class AddSumRowGroupFunction extends GroupReduceFunction {

    private static final long serialVersionUID = -3076112751336523072L;
    /**
     * Column layout shared by the input rows and the emitted total; every index in reduce is
     * looked up from it by field name.
     */
    private RowMeta rowMeta;
    /**
     * Report options; only isShowdetail is read here.
     */
    private InvAccountRptParam rptParam;

    public AddSumRowGroupFunction(RowMeta rowMeta, InvAccountRptParam rptParam){
        this.rowMeta = rowMeta;
        this.rptParam = rptParam;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        // A fresh row sized to the full layout; columns not set below stay empty in the total.
        RowX sumRowX = new RowX(rowMeta.getFieldCount());
        int sumrowIdx = rowMeta.getFieldIndex("sumrow");
        int materialNumIdx = rowMeta.getFieldIndex("materialnum");
        int lineTypeIdx = rowMeta.getFieldIndex("linetype");

        int baseunitIdx = rowMeta.getFieldIndex("baseunit");
        int precisionIdx = rowMeta.getFieldIndex("precision");

        int calbeginqtyIdx = rowMeta.getFieldIndex("calbeginqty");
        int invbeginqtyIdx = rowMeta.getFieldIndex("invbeginqty");
        int begindiffqtyIdx = rowMeta.getFieldIndex("begindiffqty");

        int calinqtyIdx = rowMeta.getFieldIndex("calinqty");
        int invinqtyIdx = rowMeta.getFieldIndex("invinqty");
        int indiffqtyIdx = rowMeta.getFieldIndex("indiffqty");

        int caloutqtyIdx = rowMeta.getFieldIndex("caloutqty");
        int invoutqtyIdx = rowMeta.getFieldIndex("invoutqty");
        int outdiffqtyIdx = rowMeta.getFieldIndex("outdiffqty");

        int calendqtyIdx = rowMeta.getFieldIndex("calendqty");
        int invendqtyIdx = rowMeta.getFieldIndex("invendqty");
        int enddiffqtyIdx = rowMeta.getFieldIndex("enddiffqty");

        Iterator<RowX> iterator = iterable.iterator();

        // The highest non-null precision seen wins, and its row supplies the unit. On a tie the
        // earlier row keeps its unit because the comparison is strict: precisions 2, 4, 4 keep the
        // unit of the first row with 4. If no row has a precision above 0, the unit stays 0.
        Long baseunitId = 0L;
        int precision = 0;
        BigDecimal calbeginqty = BigDecimal.ZERO;
        BigDecimal invbeginqty = BigDecimal.ZERO;
        BigDecimal beginDiffQty  = BigDecimal.ZERO;

        BigDecimal calinqty = BigDecimal.ZERO;
        BigDecimal invinqty = BigDecimal.ZERO;
        BigDecimal inDiffQty = BigDecimal.ZERO;

        BigDecimal caloutqty = BigDecimal.ZERO;
        BigDecimal invoutqty = BigDecimal.ZERO;
        BigDecimal outDiffQty = BigDecimal.ZERO;

        BigDecimal calendqty = BigDecimal.ZERO;
        BigDecimal invendqty = BigDecimal.ZERO;
        BigDecimal endDiffQty = BigDecimal.ZERO;

        while(iterator.hasNext()){
            RowX row = iterator.next();
            // When detail display is off, every row in the group is summed whatever its line type.
            if(rptParam.isShowdetail() && row.getBigDecimal(lineTypeIdx).compareTo(BigDecimal.ONE) != 0){
                //展示明细时，只合计行类型为1的行
                continue;
            }
            Integer rowPrecision = row.getInteger(precisionIdx);
            if(rowPrecision != null && precision < rowPrecision){
                precision = rowPrecision;
                baseunitId = row.getLong(baseunitIdx);
            }
            // Opening and closing columns count a null cell as zero, so opening quantities 5, null
            // and 3 sum to 8.
            calbeginqty = calbeginqty.add(row.getBigDecimal(calbeginqtyIdx) == null ? BigDecimal.ZERO : row.getBigDecimal(calbeginqtyIdx));
            invbeginqty = invbeginqty.add(row.getBigDecimal(invbeginqtyIdx) == null ? BigDecimal.ZERO : row.getBigDecimal(invbeginqtyIdx));
            beginDiffQty = beginDiffQty.add(row.getBigDecimal(begindiffqtyIdx) == null ? BigDecimal.ZERO : row.getBigDecimal(begindiffqtyIdx));

            // Receipt and issue columns are added as read, without the zero fallback used for the
            // opening and closing columns.
            calinqty = calinqty.add(row.getBigDecimal(calinqtyIdx));
            invinqty = invinqty.add(row.getBigDecimal(invinqtyIdx));
            inDiffQty = inDiffQty.add(row.getBigDecimal(indiffqtyIdx));

            caloutqty = caloutqty.add(row.getBigDecimal(caloutqtyIdx));
            invoutqty = invoutqty.add(row.getBigDecimal(invoutqtyIdx));
            outDiffQty = outDiffQty.add(row.getBigDecimal(outdiffqtyIdx));

            calendqty = calendqty.add(row.getBigDecimal(calendqtyIdx) == null ? BigDecimal.ZERO : row.getBigDecimal(calendqtyIdx));
            invendqty = invendqty.add(row.getBigDecimal(invendqtyIdx) == null ? BigDecimal.ZERO : row.getBigDecimal(invendqtyIdx));
            endDiffQty = endDiffQty.add(row.getBigDecimal(enddiffqtyIdx) == null ? BigDecimal.ZERO : row.getBigDecimal(enddiffqtyIdx));
        }
        // Marks the row as a total and gives it line type 1, the same type the detail filter
        // keeps.
        sumRowX.set(sumrowIdx, BigDecimal.ONE);
        sumRowX.set(calbeginqtyIdx, calbeginqty);
        sumRowX.set(invbeginqtyIdx, invbeginqty);
        sumRowX.set(begindiffqtyIdx, beginDiffQty);

        sumRowX.set(calinqtyIdx, calinqty);
        sumRowX.set(invinqtyIdx, invinqty);
        sumRowX.set(indiffqtyIdx, inDiffQty);

        sumRowX.set(caloutqtyIdx, caloutqty);
        sumRowX.set(invoutqtyIdx, invoutqty);
        sumRowX.set(outdiffqtyIdx, outDiffQty);

        sumRowX.set(calendqtyIdx, calendqty);
        sumRowX.set(invendqtyIdx, invendqty);
        sumRowX.set(enddiffqtyIdx, endDiffQty);

        sumRowX.set(baseunitIdx, baseunitId);
        // Puts the localized total label in the material number column in place of a material
        // code.
        sumRowX.set(materialNumIdx, ResManager.loadKDString("合计","StockGatherRptQueryPlugin_45","fi-cal-report",new Object[0]));
        sumRowX.set(lineTypeIdx, BigDecimal.ONE);
        // Exactly one row is collected per group, even when every row was skipped; in that case
        // all sums are zero.
        collector.collect(sumRowX);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }
}
