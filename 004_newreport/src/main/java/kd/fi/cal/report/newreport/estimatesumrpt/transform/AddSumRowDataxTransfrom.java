/*
 * Adds total rows to the summed rows: one period subtotal per org, cost account and period, and
 * one grand total per org and account built from those subtotals. It optionally adds subtotals per
 * material group field or per sum key columns. Each output row carries three integer flags: detail
 * rows get 0,0,0, period subtotals 0,1,0, grand totals 1,0,0 and other subtotals 0,0,1.
 */
package kd.fi.cal.report.newreport.estimatesumrpt.transform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.estimatesumrpt.common.EstimateSumRptParam;
import kd.fi.cal.report.newreport.estimatesumrpt.function.PeriodSumRowGroupMapFunction;
import kd.fi.cal.report.newreport.estimatesumrpt.function.SubSumRowGroupMapFunction;
import kd.fi.cal.report.newreport.estimatesumrpt.function.SumRowGroupMapFunction;

/**
 * 添加本期小计、小计和总计行，并以sumrow、periodrow、subrow标识行类型，供结果排序
 */
public class AddSumRowDataxTransfrom implements IDataXTransform {

    private EstimateSumRptParam rptParam;

    public AddSumRowDataxTransfrom(EstimateSumRptParam reportParam, ReportDataCtx ctx) {
        this.rptParam = reportParam;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // Captured before any flag columns exist; every reducer gets this source layout.
        RowMeta rowMeta = srcData.getRowMeta();
        // 每个核算组织、成本账簿、期间一行本期小计
        DataSetX periodSumSetX = srcData.groupBy(new String[]{"calorg", "costaccount", "period"})
                .reduceGroup(new PeriodSumRowGroupMapFunction(rowMeta));
        // 总计取自本期小计：期初取最早期间，期末取最晚期间
        DataSetX sumSetX = periodSumSetX.groupBy(new String[]{"calorg", "costaccount"})
                .reduceGroup(new SumRowGroupMapFunction(rowMeta));
        // The flags are added per set before the union, so all sets share the same three extra
        // columns.
        DataSetX result = addRowFlags(srcData, 0, 0, 0).union(addRowFlags(periodSumSetX, 0, 1, 0))
                .union(addRowFlags(sumSetX, 1, 0, 0));
        // 小计：按物料分组的各分组字段，或按汇总维度
        List<String> groupFields = new ArrayList<>(Arrays.asList("calorg", "costaccount", "period"));
        // Material group subtotals take precedence: with that switch on and a non-null list,
        // isshowsubrow is not consulted, and an empty list adds no subtotal rows.
        if (rptParam.isIsshowsubrow4MatGroup() && rptParam.getMgFieldList() != null) {
            for (String mgField : rptParam.getMgFieldList()) {
                // Each field gets its own copy of the base grouping; two group fields give two
                // groupings, each the three base fields plus one field, and so two subtotal sets.
                List<String> mgGroupFields = new ArrayList<>(groupFields);
                mgGroupFields.add(mgField);
                DataSetX subSumSetX = srcData.groupBy(mgGroupFields.toArray(new String[0]))
                        .reduceGroup(new SubSumRowGroupMapFunction(rowMeta, rptParam, mgField));
                result = result.union(addRowFlags(subSumSetX, 0, 0, 1));
            }
        } else if (rptParam.isIsshowsubrow()) {
            // The base grouping is extended with the sum key columns in their parameter order,
            // giving one subtotal set.
            groupFields.addAll(rptParam.getSumkeycolSet());
            DataSetX subSumSetX = srcData.groupBy(groupFields.toArray(new String[0]))
                    .reduceGroup(new SubSumRowGroupMapFunction(rowMeta, rptParam, null));
            result = result.union(addRowFlags(subSumSetX, 0, 0, 1));
        }
        return result;
    }

    private DataSetX addRowFlags(DataSetX data, int sumRow, int periodRow, int subRow) {
        // The flags are constant columns, so every row of one input set gets the same three
        // values.
        return data.addFields(new Field[]{new Field("sumrow", DataType.IntegerType),
                new Field("periodrow", DataType.IntegerType), new Field("subrow", DataType.IntegerType)},
                new Object[]{sumRow, periodRow, subRow});
    }
}
