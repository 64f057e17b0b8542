/*
 * Combines the before-period outbound and write-off blocks into one row per sum-field key and
 * merges them with the other blocks. doTransform splits the input by blockflag and sums each
 * before-period block with groupSumDataSetX. It then left joins the write-offs onto the outbound
 * groups and zero-fills the unmatched measures. BeforePeriodMapFunction derives the before-period
 * figures, the result is unioned with the remaining rows, and everything is summed once more by
 * the same keys.
 */
package kd.fi.cal.report.newreport.estimatesumrpt.transform;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algox.DataSetX;
import kd.bos.algox.JoinDataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.estimatesumrpt.common.EstimateSumRptHelper;
import kd.fi.cal.report.newreport.estimatesumrpt.common.EstimateSumRptParam;
import kd.fi.cal.report.newreport.estimatesumrpt.function.BeforePeriodMapFunction;
import kd.fi.cal.report.newreport.estimatesumrpt.function.NullToZeroMapFunction;

/**
 * 往期出库数据连接往期回冲数据，计算往期数量和金额，
 * 再与其它类型数据合并后汇总
 */
public class BeforePeriodDataxTransform implements IDataXTransform {

    /**
     * Supplies the sum-field list, which serves both as the group keys and as the join keys.
     */
    private EstimateSumRptParam rptParam;

    public BeforePeriodDataxTransform(EstimateSumRptParam reportParam) {
        this.rptParam = reportParam;
    }

    /**
     * Measure columns taken from the write-off side of the join. periodinqty and periodinamount
     * come from the outbound side instead.
     */
    private static String[] rightFileds = new String[]{
            "periodwriteoffqty", "periodwriteoffamount", "periodnotwriteoffqty",
            "periodnotwriteoffamount", "beforeperiodqty", "beforeperiodamount",
            "initqty", "initamount"
    };

    @Override
    public DataSetX doTransform(DataSetX originalSrcData) {
        // 分blockflag 拆分成三个dataset
        //beforePDOut
        //beforePDWF
        //other
        DataSetX beforePDOutSetX = originalSrcData.filter("blockflag = 'beforePDOut'");
        DataSetX beforePDWFSetX = originalSrcData.filter("blockflag = 'beforePDWF'");
        DataSetX otherDataSet = originalSrcData.filter("blockflag != 'beforePDOut' and blockflag != 'beforePDWF'");
        // 分别对两个往期dataset 合计
        // 往期出库数据LEFT JOIN往期回冲数据
        // 汇总之后的数据 UNION 其它几种类型数据
        // 最后的数据，再汇总一遍
        List<String> leftFiledsList = new ArrayList<>(16);
        beforePDOutSetX = this.groupSumDataSetX(beforePDOutSetX);
        beforePDWFSetX = this.groupSumDataSetX(beforePDWFSetX);
        // The left join keeps every outbound group. A group with no write-offs gets nulls in the
        // right-side columns, and write-off groups with no outbound group are dropped.
        JoinDataSetX joinDataSetX = beforePDOutSetX.leftJoin(beforePDWFSetX);
        for (String sumField : EstimateSumRptHelper.getSumFields(rptParam)) {
            joinDataSetX.on(sumField, sumField);
            leftFiledsList.add(sumField);
        }
        // The inbound measures are taken from the outbound side after the key columns. The
        // selected layout is therefore the keys, then the two inbound measures, then the write-off
        // side's measures.
        leftFiledsList.add("periodinqty");
        leftFiledsList.add("periodinamount");

        String[] leftFileds = leftFiledsList.toArray(new String[]{});
        DataSetX dataSetX = joinDataSetX.select(leftFileds, rightFileds);
        dataSetX = dataSetX.map(new NullToZeroMapFunction(dataSetX.getRowMeta(), rightFileds));

        // 计算往期数量和金额
        dataSetX = dataSetX.map(new BeforePeriodMapFunction(dataSetX.getRowMeta()));
        // union 其它类型数据
        dataSetX = dataSetX.union(otherDataSet.select(dataSetX.getRowMeta().getFieldNames()));
        // The final sum merges the computed before-period rows with any other-block rows that
        // share the same key.
        return this.groupSumDataSetX(dataSetX);
    }

    /**
     * Groups by the sum fields and totals the ten measure columns. The output holds only those
     * keys and measures, so any other column is dropped.
     */
    private DataSetX groupSumDataSetX(DataSetX dataSetX) {
        return dataSetX.groupBy(EstimateSumRptHelper.getSumFields(rptParam))
                .sum("periodinqty")
                .sum("periodinamount")
                .sum("periodwriteoffqty")
                .sum("periodwriteoffamount")
                .sum("periodnotwriteoffqty")
                .sum("periodnotwriteoffamount")
                .sum("beforeperiodqty")
                .sum("beforeperiodamount")
                .sum("initqty").sum("initamount");
    }

}
