package kd.fi.cal.report.newreport.stocksumlrpt;

import static kd.fi.cal.report.newreport.StockReportRuns.DEC;
import static kd.fi.cal.report.newreport.StockReportRuns.block;
import static kd.fi.cal.report.newreport.StockReportRuns.conf;
import static kd.fi.cal.report.newreport.StockReportRuns.dec;
import static kd.fi.cal.report.newreport.StockReportRuns.decimals;
import static kd.fi.cal.report.newreport.StockReportRuns.rows;
import static kd.fi.cal.report.newreport.StockReportRuns.run;
import static kd.fi.cal.report.newreport.StockReportRuns.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.impl.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bplat.scmc.report.conf.ReportConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform.ChangeBalDataDataXTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform.FilterCostPeriodsDataxTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform.InConNoinDataxTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform.OutConNoinDataxTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform.QtyAmountFilterDataxTransform;

class StockGatherSumReportTest {

    private static final String KEYS = "calorg,costaccount,material,year,month,periodnumber";

    private static final String AMOUNTS = "periodbeginqty,periodbeginamount,periodinqty,periodinamount,periodoutqty,"
            + "periodoutamount,periodendqty,periodendamount";

    @BeforeEach
    void clear() {
        EntityStore.clear();
    }

    @Test
    void spreadsBalancesOverTheReportPeriodsWithAllocatedAdjustments() {
        balance(2L, 3L, 202401, "0 0 10 1000 0 0 10 1000");
        balance(2L, 3L, 202403, "10 1000 0 0 4 400 6 600");
        balance(5L, 4L, 202402, "0 0 2 50 0 0 2 50");
        balance(2L, 6L, 202402, "0 0 0 0 0 0 0 0");
        save("cal_costadjustbill", "calorg", 1L, "costaccount", 2L, "material", 3L, "year", 2024, "month", 3,
                "periodinqty", dec("1"), "periodinamount", dec("30"));
        ReportConf conf = conf("A", DataType.LongType, "calorg,costaccount,material", "A", DataType.IntegerType,
                "year,month,periodnumber", "B", DEC, AMOUNTS);
        List<Integer> periods = Arrays.asList(202402, 202403);
        ReportDataCtx ctx = new ReportDataCtx(conf, new ReportQueryParam());
        ctx.setShowKeyCols(new LinkedHashSet<>(Arrays.asList(KEYS.split(","))));
        block(conf, "cal_bal", KEYS + "," + AMOUNTS, null, new ChangeBalDataDataXTransform(ctx, periods, false, false));
        String adjustCols = "calorg,costaccount,material,year,month,periodinqty,periodinamount";
        block(conf, "cal_costadjustbill", adjustCols, null, new InConNoinDataxTransform(ctx, false, false));
        block(conf, "cal_costadjustbill", adjustCols, null, new OutConNoinDataxTransform(ctx, false, false));
        DynamicObject startPeriod = BusinessDataServiceHelper.newDynamicObject("bd_period");
        startPeriod.set("periodyear", 2024);
        startPeriod.set("periodnumber", 3);
        StockGatherSumReportParam param = new StockGatherSumReportParam();
        param.setCostAccountStartPeriodMap(Collections.singletonMap(5L, startPeriod));

        // 202402 of material 3 carries 202401's end on; cost account 5 starts in 202403; all-zero rows are dropped;
        // an allocated adjustment is hedged by a negative receipt and a negative issue.
        assertEquals(Arrays.asList(
                "2 3 202402 10 1000 0 0 0 0 10 1000",
                "2 3 202403 0 0 -1 -30 0 0 -1 -30",
                "2 3 202403 0 0 0 0 -1 -30 1 30",
                "2 3 202403 10 1000 0 0 4 400 6 600",
                "5 4 202403 2 50 0 0 0 0 2 50"),
                rows(run(ctx, Arrays.asList(new FilterCostPeriodsDataxTransform(param, ctx), new QtyAmountFilterDataxTransform(param, ctx)))
                        .orderBy(new String[]{"costaccount", "material", "periodnumber", "periodbeginqty", "periodinqty"}),
                        "costaccount,material,periodnumber," + AMOUNTS));
    }

    private static void balance(long costaccount, long material, int period, String amounts) {
        save("cal_bal", decimals(AMOUNTS, amounts, "calorg", 1L, "costaccount", costaccount, "material", material,
                "year", period / 100, "month", period % 100, "periodnumber", period));
    }
}
