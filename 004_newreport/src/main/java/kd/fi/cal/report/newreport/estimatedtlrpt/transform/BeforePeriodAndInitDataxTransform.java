/*
 * Collapses the estimate rows into period rows and fills in before period and initial balance
 * figures. Rows are split by blockflag. Before period blocks are summed per calorg, costaccount
 * and material into one set. Initial records are spread over every non-adjustment period in the
 * query range. The remaining rows are grouped by the final group fields. Before period figures
 * attach only to the extra beginrow 1 rows and are then spread over periods by
 * CalPeriodEndGroupFunction. Initial figures are joined on by period before CalInitDataMapFunction
 * runs.
 */
package kd.fi.cal.report.newreport.estimatedtlrpt.transform;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.algox.DataSetX;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.estimatedtlrpt.EstimateDtlRptParam;
import kd.fi.cal.report.newreport.estimatedtlrpt.function.BeforePeriodSumRowGroupFunction;
import kd.fi.cal.report.newreport.estimatedtlrpt.function.CalBeforePeriodMapFunction;
import kd.fi.cal.report.newreport.estimatedtlrpt.function.CalInitDataMapFunction;
import kd.fi.cal.report.newreport.estimatedtlrpt.function.CalPeriodEndGroupFunction;
import kd.fi.cal.report.newreport.estimatedtlrpt.function.CalculateInitDataGroupFunction;
import kd.fi.cal.report.newreport.estimatedtlrpt.function.NullToZeroMapFunction;

public class BeforePeriodAndInitDataxTransform implements IDataXTransform {

    private EstimateDtlRptParam rptParam;

    private ReportDataCtx ctx;

    public BeforePeriodAndInitDataxTransform(EstimateDtlRptParam reportParam, ReportDataCtx ctx) {
        this.ctx = ctx;
        this.rptParam = reportParam;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        //期初记录
        DataSetX initSetX = srcData.filter("blockflag = 'periodInit'");

        //初期暂估
        DataSetX beforePDOutSetX = srcData.filter("blockflag = 'beforePDOut'");

        //初期暂估未结算
        DataSetX beforePDWFSetX = srcData.filter("blockflag = 'beforePDWF'");

        //去除期初行和初期行的其他数据。
        DataSetX dataSetX = srcData.filter("blockflag != 'beforePDOut' and blockflag != 'beforePDWF' and blockflag != 'periodInit'");

        // The group fields come from the report parameter as one comma separated string; all six
        // period quantities and amounts are summed and the earliest audit date kept.
        dataSetX = dataSetX.groupBy(rptParam.getFinalGroupFields().split(","))
                .sum("periodinqty")
                .sum("periodinamount")
                .sum("periodwriteoffqty")
                .sum("periodwriteoffamount")
                .sum("periodnotwriteoffqty")
                .sum("periodnotwriteoffamount")
                .min("auditdate");

        // beginrow 0 marks ordinary period rows, while before period rows carry beginrow 1, which
        // steers the later join.
        dataSetX = dataSetX.addFields(new Field[]{new Field("beginrow", DataType.BigDecimalType)}, new Object[]{BigDecimal.ZERO});

        //初期暂估合计
        beforePDOutSetX = beforePDOutSetX.groupBy(new String[]{"calorg", "costaccount", "material"}).sum("beforeperiodqty").sum("beforeperiodamount");

        //初期暂估未结算合计
        beforePDWFSetX = beforePDWFSetX.groupBy(new String[]{"calorg", "costaccount", "material"}).sum("beforeperiodwfqty").sum("beforeperiodwfamount");
        //合计初期
        DataSetX beforeSetX = beforePDOutSetX.leftJoin(beforePDWFSetX)
                .on("calorg", "calorg")
                .on("costaccount", "costaccount")
                .on("material", "material")
                .select(new String[]{"calorg", "costaccount", "material", "beforeperiodqty", "beforeperiodamount"}, new String[]{"beforeperiodwfqty", "beforeperiodwfamount"});
        //设置为0
        beforeSetX = beforeSetX.map(new NullToZeroMapFunction(beforeSetX.getRowMeta(), new String[]{"beforeperiodwfqty", "beforeperiodwfamount"}));

        //计算初期暂估数量、金额
        beforeSetX = beforeSetX.map(new CalBeforePeriodMapFunction(beforeSetX.getRowMeta()));
        //添加‘初期’行标识
        beforeSetX = beforeSetX.addFields(new Field[]{new Field("beginrow", DataType.BigDecimalType)}, new Object[]{BigDecimal.ONE});

        //将初期的数据加入到每个会计期间
        DataSetX beginDataSetX = dataSetX.filter("periodinqty <> 0 or periodinamount <>0 or periodwriteoffqty<>0 or periodwriteoffamount <> 0 or periodnotwriteoffqty <>0 or periodnotwriteoffamount<>0");
        // Only groups with at least one nonzero period quantity or amount reach
        // BeforePeriodSumRowGroupFunction, so a material and period with all zero movement adds no
        // extra row.
        beginDataSetX = beginDataSetX.groupBy(new String[]{"calorg", "costaccount", "material", "period"}).reduceGroup(new BeforePeriodSumRowGroupFunction(beginDataSetX.getRowMeta()));
        // In the join below the before period set carries beginrow 1, so its quantities and
        // amounts land only on rows with beginrow 1; beginrow 0 rows get nulls, which the next map
        // turns into zero.
        dataSetX = dataSetX.union(beginDataSetX);

        //关联到主数据集中
        dataSetX = dataSetX.leftJoin(beforeSetX).on("calorg", "calorg").on("costaccount", "costaccount").on("material", "material").on("beginrow", "beginrow")
                .select(dataSetX.getRowMeta().getFieldNames(), new String[]{"beforeperiodqty", "beforeperiodamount"});
        //将数量、金额字段为空的设置为0
        dataSetX = dataSetX.map(new NullToZeroMapFunction(dataSetX.getRowMeta(), new String[]{"periodinqty", "periodinamount", "periodwriteoffqty", "periodwriteoffamount", "periodnotwriteoffqty", "periodnotwriteoffamount", "beforeperiodqty", "beforeperiodamount"}));

        //将初期的数量分摊到各个会计期间
        dataSetX = dataSetX.groupBy(new String[]{"calorg", "costaccount", "material"}).reduceGroup(new CalPeriodEndGroupFunction(dataSetX.getRowMeta()));


        //期初
        //获取初始化记录根据会计期间分摊到所有的期间中
        initSetX = initSetX.groupBy(new String[]{"calorg", "costaccount", "material", "period", "periodtype"}).sum("initqty").sum("initamount");

        //获取成本账簿期间类型在查询期间范围内的所有非调整期间
        DataSetX allPeriodSetX = getAllPeriodDataSetX();
        // Each initial balance row is paired with every in-range non-adjustment period of its
        // period type, and allperiod stays null when the type has none. The grouping that follows
        // removes duplicate periods when several initial rows share a material.
        allPeriodSetX = initSetX.leftJoin(allPeriodSetX).on("periodtype", "periodtype").select(new String[]{"calorg", "costaccount", "material", "periodtype"}, new String[]{"allperiod"});

        //根据会计期间的匹配获取所有的期间
        allPeriodSetX = allPeriodSetX.groupBy(new String[]{"calorg", "costaccount", "material", "allperiod"}).max("periodtype");
        //将所有期间的期初数据和其他期间的期初数据全部汇总。
        initSetX = allPeriodSetX.leftJoin(initSetX)
                .on("calorg", "calorg")
                .on("costaccount", "costaccount")
                .on("material", "material")
                .on("allperiod", "period")
                .select(new String[]{"calorg", "costaccount", "material", "allperiod"}, new String[]{"initqty", "initamount"});
        //汇总所有行，将期初的数据复制到所有的期间内。
        initSetX = initSetX.groupBy(new String[]{"calorg", "costaccount", "material"}).reduceGroup(new CalculateInitDataGroupFunction(initSetX.getRowMeta()));

        //将期初数据关联到主数据集中，空值设置为0
        dataSetX = dataSetX.leftJoin(initSetX).on("calorg", "calorg")
                .on("costaccount", "costaccount")
                .on("material", "material")
                .on("period", "allperiod").select(dataSetX.getRowMeta().getFieldNames(), new String[]{"initqty", "initamount"});
        // Periods without an initial record come out of the left join with null initqty and
        // initamount.
        dataSetX = dataSetX.map(new NullToZeroMapFunction(dataSetX.getRowMeta(), new String[]{"initqty", "initamount"}));

        // Runs last, so every quantity and amount it reads has already been zero-filled.
        dataSetX = dataSetX.map(new CalInitDataMapFunction(dataSetX.getRowMeta()));
        return dataSetX;
    }

    /**
     * Loads the non-adjustment periods between the start and end period numbers for the period
     * types used by the calculation policies of the selected cost accounts. The result is a job
     * input that carries the period id as allperiod.
     */
    private DataSetX getAllPeriodDataSetX() {
        DataSet accountSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bd_costaccount", "id as accountId,calpolicy.periodtype as periodType", new QFilter("id", "in", rptParam.getCostAccountIdSet()).toArray(), null);
        Set<Long> periodTypeIdSet = new HashSet<>(16);

        // Period type ids are read from a copy, and both the copy and the original are closed once
        // the id set is filled.
        DataSet accountCopySet = accountSet.copy();
        for (Row account : accountCopySet) {
            periodTypeIdSet.add(account.getLong("periodType"));
        }
        accountCopySet.close();
        accountSet.close();

        // Periods are compared as one number, periodyear times 100 plus periodnumber, so year 2
        // period 3 becomes 203 and sorts after year 1 period 12 at 112.
        QFilter q = QFilter.of("periodyear*100+periodnumber >= ?", rptParam.getStartPeriodNumber());
        q.and(QFilter.of("periodyear*100+periodnumber <= ?", rptParam.getEndPeriodNumber()));
        q.and("periodtype", "in", periodTypeIdSet);
        q.and("isadjustperiod", "=", false);
        OrmInput periodInput = new OrmInput(this.getClass().getName(), "bd_period", "id as allperiod,periodtype", q.toArray());

        return ctx.getCurrentJob().fromInput(periodInput);
    }

}
