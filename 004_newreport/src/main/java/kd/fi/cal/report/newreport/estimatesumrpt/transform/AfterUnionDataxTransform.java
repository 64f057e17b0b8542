/*
 * Fills gaps in the unioned estimate rows so that every dimension combination gets one row for
 * each non-adjustment period in the requested range, then prepares the period-end figures.
 * doTransform first builds the period list through getAllPeriodDataSetX and crosses it with the
 * distinct dimension rows by period type. It then left joins the source rows back on the sum
 * fields and zero-fills the missing measures. Next it adds period-end quantity and amount columns
 * and hands the rows to a single-period map or a multi-period group reduction, followed by
 * init-record mapping and a final group reduction. rptParam and ctx, both set once in the
 * constructor, drive the period query and the grouping.
 */
package kd.fi.cal.report.newreport.estimatesumrpt.transform;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JoinDataSetX;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.estimatesumrpt.common.EstimateSumRptHelper;
import kd.fi.cal.report.newreport.estimatesumrpt.common.EstimateSumRptParam;
import kd.fi.cal.report.newreport.estimatesumrpt.function.AddInitRecordMapFunction;
import kd.fi.cal.report.newreport.estimatesumrpt.function.DeleteZeroDataGroupFunction;
import kd.fi.cal.report.newreport.estimatesumrpt.function.MulPeriodGroupFunction;
import kd.fi.cal.report.newreport.estimatesumrpt.function.NullToZeroMapFunction;
import kd.fi.cal.report.newreport.estimatesumrpt.function.SinglePeriodMapFunction;

/**
 * Union 之后进行的数据处理
 */
public class AfterUnionDataxTransform implements IDataXTransform {

    /**
     * Supplies the cost account ids, the start and end period numbers and the sum-field lists that
     * every step of the transform uses.
     */
    private EstimateSumRptParam rptParam;

    /**
     * Provides the current job that the period input is loaded into, and the show key columns used
     * for multi-period grouping.
     */
    private ReportDataCtx ctx;

    public AfterUnionDataxTransform(EstimateSumRptParam reportParam, ReportDataCtx ctx){
        this.ctx = ctx;
        this.rptParam = reportParam;
    }

    /**
     * Measure columns taken from the source side of the join. A generated period row with no
     * matching source row has nulls here until NullToZeroMapFunction sets them to zero.
     */
    private static String[] rightFileds = new String[]{"periodinqty", "periodinamount", "periodwriteoffqty",
            "periodwriteoffamount", "periodnotwriteoffqty",
            "periodnotwriteoffamount", "beforeperiodqty", "beforeperiodamount",
            "initqty", "initamount"};

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // 查询当前核算维度所有期间
        DataSetX allPeriodSetX = getAllPeriodDataSetX();

        // 查询不同期间，对核算维度分组并求和
        String[] dimWithOutPeriod = EstimateSumRptHelper.getSumFieldsNoPeriod(rptParam);
        // Grouping without the period reduces the source to one row per dimension combination. The
        // periodinqty sum is not carried forward, because the next select keeps only the grouping
        // columns and period.
        DataSetX allDimSetx = srcData.groupBy(dimWithOutPeriod).sum("periodinqty");
        // Joining on periodType pairs each dimension row with every period of the same type, so
        // the grouping columns must include periodType. For example, one dimension row whose type
        // has three periods in range becomes three rows.
        DataSetX periodSetX = allDimSetx.leftJoin(allPeriodSetX).on("periodType", "periodType").select(dimWithOutPeriod, new String[]{"period"});
        JoinDataSetX joinSetX = periodSetX.leftJoin(srcData);
        // Every sum field is a join key, so a generated row picks up only those source measures
        // whose dimension and period values all match. The left side must therefore carry all of
        // these columns.
        for (String sumFields : EstimateSumRptHelper.getSumFields(rptParam)) {
            joinSetX.on(sumFields, sumFields);
        }
        srcData = joinSetX.select(EstimateSumRptHelper.getSumFields(rptParam), rightFileds);
        srcData = srcData.map(new NullToZeroMapFunction(srcData.getRowMeta(), rightFileds));
        // 添加本期期末结存数量和结存金额两个字段，初值为零，后续再计算
        List<Field> newfields = new ArrayList<>(16);
        List<Object> fieldsValues = new ArrayList<>(16);
        newfields.add(new Field("periodendqty", DataType.BigDecimalType));
        fieldsValues.add(BigDecimal.ZERO);
        newfields.add(new Field("periodendamount", DataType.BigDecimalType));
        fieldsValues.add(BigDecimal.ZERO);
        srcData = srcData.addFields(newfields.toArray(new Field[]{}), fieldsValues.toArray());
        // Equal start and end period numbers select the single-period map. Any range spanning more
        // than one period goes through the group reduction instead.
        if (rptParam.getStartPeriodNumber() == rptParam.getEndPeriodNumber()) {
            //单期 处理 初始化的数据
            srcData = srcData.map(new SinglePeriodMapFunction(srcData.getRowMeta()));
        } else {
            //多期 处理 初始化的数据
            srcData = srcData.groupBy(ctx.getShowKeyCols().toArray(new String[0]))
                    .reduceGroup(new MulPeriodGroupFunction(srcData.getRowMeta(), rptParam));
        }
        // 处理初始化记录
        srcData = srcData.map(new AddInitRecordMapFunction(srcData.getRowMeta()));

        // 删除多余数据
        return srcData.reduceGroup(new DeleteZeroDataGroupFunction(srcData.getRowMeta()));
    }

    /**
     * Reads the period type from the calculation policy of each selected cost account. It then
     * loads the bd_period rows of those types that are not adjustment periods and whose
     * year*100+number lies within the range, exposing each period id as period.
     */
    private DataSetX getAllPeriodDataSetX() {
        DataSet accountSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bd_costaccount",
                "id as accountId,calpolicy.periodtype as periodType", new QFilter("id", "in", rptParam.getCostAccountIdSet()).toArray(), null);
        Set<Long> periodTypeIdSet = new HashSet<>(16);
        // The account data set is closed in finally, so it is released even when reading a row
        // throws.
        try {
            for (Row account : accountSet) {
                periodTypeIdSet.add(account.getLong("periodType"));
            }
        } finally {
            accountSet.close();
        }
        // 过滤期间
        QFilter q = QFilter.of("periodyear*100+periodnumber >= ?", rptParam.getStartPeriodNumber());
        q.and(QFilter.of("periodyear*100+periodnumber <= ?", rptParam.getEndPeriodNumber()));
        q.and("periodtype", "in", periodTypeIdSet);
        q.and("isadjustperiod","=",false);
        OrmInput periodInput = new OrmInput(this.getClass().getName(), "bd_period",
                "id as period,periodtype", q.toArray());
        // Loading through the current job yields a DataSetX that doTransform can join with
        // srcData.
        return ctx.getCurrentJob().fromInput(periodInput);
    }

    /**
     * Builds a comma-separated order list: calorg, costaccount and material, then whichever
     * optional dimensions are in keyColsSet in a fixed order, then period. For example, {lot,
     * owner} gives calorg,costaccount,material,owner,lot,period.
     */
    private String getOrderCols(Set<String> keyColsSet) {
        StringBuilder orderCols = new StringBuilder("calorg");
        orderCols.append(",costaccount");
        orderCols.append(",material");
        if (keyColsSet.contains("owner")) {
            orderCols.append(",owner");
        }
        if (keyColsSet.contains("customer")) {
            orderCols.append(",customer");
        }
        if (keyColsSet.contains("storageorgunit")) {
            orderCols.append(",storageorgunit");
        }
        if (keyColsSet.contains("warehousegroup")) {
            orderCols.append(",warehousegroup");
        }
        if (keyColsSet.contains("warehouse")) {
            orderCols.append(",warehouse");
        }
        if (keyColsSet.contains("location")) {
            orderCols.append(",location");
        }
        if (keyColsSet.contains("lot")) {
            orderCols.append(",lot");
        }
        orderCols.append(",period");
        return orderCols.toString();
    }

}
