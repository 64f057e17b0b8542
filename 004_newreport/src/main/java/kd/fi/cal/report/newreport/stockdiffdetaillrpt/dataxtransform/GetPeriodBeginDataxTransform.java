/*
 * Adds opening rows for each period to the movement data. Source rows are tagged, then grouped by
 * calorg, costaccount, material, year and period. DiffDetailBeforePeriodGroupFunction emits
 * candidate opening rows, which are deduplicated to the highest linetype and re-dated by
 * DetailChangeYearAndMonthMapFuction. Opening balances come from cal_bal or cal_balance and are
 * summed per year, month, calorg, costaccount and material. They are left-joined onto those rows,
 * turned into backup inflow values by PeriodinAmountBakMapFuction, cut to the source columns and
 * unioned back.
 */
package kd.fi.cal.report.newreport.stockdiffdetaillrpt.dataxtransform;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.input.OrmInput;
import kd.bos.algox.DataSetX;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.report.newreport.stockdiffdetaillrpt.StockDiffDetailBplatReportUtil;
import kd.fi.cal.report.newreport.stockdiffdetaillrpt.StockDiffDetailReportParam;
import kd.fi.cal.report.newreport.stockdiffdetaillrpt.function.DetailChangeYearAndMonthMapFuction;
import kd.fi.cal.report.newreport.stockdiffdetaillrpt.function.DiffDetailBeforePeriodGroupFunction;
import kd.fi.cal.report.newreport.stockdiffdetaillrpt.function.PeriodinAmountBakMapFuction;

/**
 * @Description 每月零数据生成
 */

public class GetPeriodBeginDataxTransform implements IDataXTransform {
    /**
     * Gives access to the current job that reads the balance tables.
     */
    private ReportDataCtx ctx;
    private StockDiffDetailReportParam reportparam;

    public GetPeriodBeginDataxTransform(ReportDataCtx ctx, StockDiffDetailReportParam reportparam) {
        this.ctx = ctx;
        this.reportparam = reportparam;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {

        //每行增加标记字段
        List<Field> newfields = new ArrayList<>(16);
        List<Object> fieldsValues = new ArrayList<>(16);
        // ordercol_second 1 marks every source row; the later sort ranks rows inside a period by
        // this column. month and linetype start at 0 on source rows, and only the opening-row path
        // reads them, for the join and the deduplication.
        newfields.add(new Field("ordercol_second", DataType.IntegerType));
        fieldsValues.add(1);
        newfields.add(new Field("month",  DataType.IntegerType));
        fieldsValues.add(0);
        newfields.add(new Field("linetype", DataType.IntegerType));
        fieldsValues.add(0);
        // The group function below is built from this extended row layout, so the three columns
        // must be added first.
        srcData = srcData.addFields(newfields.toArray(new Field[0]), fieldsValues.toArray());

        //每月零数据生成
        DataSetX zeroPeriodBeginDataSet = srcData.groupBy(new String[]{"calorg", "costaccount", "material", "year", "period"})
                .reduceGroup(new DiffDetailBeforePeriodGroupFunction(srcData.getRowMeta(), reportparam));
        //分组字段中剔除linetype
        String[] fields = zeroPeriodBeginDataSet.getRowMeta().getFieldNames();
        StringBuilder sb = new StringBuilder();

        // Every column except linetype becomes a grouping key, so rows that differ only in
        // linetype fall into one group.
        for(String field : fields) {
            if(!"linetype".equals(field)) {
                sb.append(field);
                sb.append(",");
            }
        }

        // Strips the comma left after the last name.
        String ssStr = sb.substring(0,sb.length() -1 );

        // Example: two otherwise identical rows with linetype 1 and 2 become one row with linetype
        // 2.
        zeroPeriodBeginDataSet = zeroPeriodBeginDataSet.groupBy(ssStr.split(",")).max("linetype");//去重，取linetype最大值
        //根据linetype调整年份和月份
        zeroPeriodBeginDataSet = zeroPeriodBeginDataSet.map(new DetailChangeYearAndMonthMapFuction(zeroPeriodBeginDataSet.getRowMeta()));
        //取期初余额数据
        DataSetX balancedataSet = null;
        // Column layout both balance branches end with, so the grouping and join below see the
        // same names whichever table is read.
        String selectfields = "year,month,calorg,costaccount,material,periodbeginqty,periodbeginactualcost,periodbegincostdiff,beginstandardcost";

        boolean isNewBalance = reportparam.isNewBalanceFlag();//是否启用新余额表

        if (isNewBalance) {

            String moreFields = ",year,month,calorg,"
                    + "baseqty as periodbeginqty,"
                    + "actualcost as periodbeginactualcost,"
                    + "costdiff as periodbegincostdiff,"
                    + "standardcost as beginstandardcost";
            // cal_bal measures are aliased to the cal_balance names so both branches feed
            // identical columns.
            String select = CalBalanceModelHelper.getDimFields(true) + moreFields;
            // Keys are all balance dimensions plus year, month and calorg, so rows merge here per
            // full dimension set before the coarser grouping below.
            String[] groupSelect = (CalBalanceModelHelper.getDimFields(false) + ",year,month,calorg")
                    .split(",");
            OrmInput balinput = new OrmInput(this.getClass().getName(), "cal_bal", select,
                    new QFilter[]{StockDiffDetailBplatReportUtil.getPeriodBeginBalFilter(reportparam)});
            balancedataSet = ctx.getCurrentJob().fromInput(balinput);

            boolean balCompress = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_BAL_DATA_COMPRESSION);
            // With the compression parameter on, quantities of matching rows are summed. Otherwise
            // the quantity takes the maximum, while the three amounts are summed in both cases.
            if (balCompress) {
                balancedataSet = balancedataSet.groupBy(groupSelect).sum("periodbeginqty").sum("periodbeginactualcost")
                        .sum("periodbegincostdiff")
                        .sum("beginstandardcost");
            } else {
                balancedataSet = balancedataSet.groupBy(groupSelect).max("periodbeginqty").sum("periodbeginactualcost")
                        .sum("periodbegincostdiff")
                        .sum("beginstandardcost");
            }

            // Drops the extra dimension columns so this branch yields the same layout as the
            // cal_balance branch.
            balancedataSet = balancedataSet.select(selectfields.split(","));
        } else {
            OrmInput balanceinput = new OrmInput(this.getClass().getName(), "cal_balance", selectfields,
                    new QFilter[]{StockDiffDetailBplatReportUtil.getPeriodBeginBalFilter(reportparam)});
            balancedataSet = ctx.getCurrentJob().fromInput(balanceinput);
        }
        // Leaves one balance row per year, month, calorg, costaccount and material, so the left
        // join matches at most one row for each opening row.
        balancedataSet = balancedataSet.groupBy(new String[]{"year", "month", "calorg", "costaccount", "material"}).sum("periodbeginqty")
                .sum("periodbeginactualcost")
                .sum("periodbegincostdiff")
                .sum("beginstandardcost");

        //根据期初余额表，加到每月零字段上
        zeroPeriodBeginDataSet = zeroPeriodBeginDataSet.leftJoin(balancedataSet).on("year", "year")
                .on("month", "month").on("calorg", "calorg").on("costaccount", "costaccount")
                .on("material", "material")
                .select(zeroPeriodBeginDataSet.getRowMeta().getFieldNames(),
                        new String[] { "periodbeginqty", "periodbeginactualcost", "periodbegincostdiff", "beginstandardcost" });

        //裁剪成与原数据相同的列后合并
        zeroPeriodBeginDataSet = zeroPeriodBeginDataSet.map(new PeriodinAmountBakMapFuction(zeroPeriodBeginDataSet.getRowMeta(), reportparam));//生成期初零数据
        // Brings the opening rows to the source column set and order so the union lines up column
        // by column; columns added by the join or map and absent from the source are dropped.
        zeroPeriodBeginDataSet = zeroPeriodBeginDataSet.select(srcData.getRowMeta().getFieldNames());
        // The result holds the source rows together with the generated opening rows.
        srcData = srcData.union(zeroPeriodBeginDataSet);

        return srcData;
    }
}
