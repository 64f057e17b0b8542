package kd.fi.cal.report.newreport.stockdiffsumlrpt;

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

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.impl.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bplat.scmc.report.conf.ReportConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.fi.cal.report.newreport.stockdiffsumlrpt.dataxtransform.CalBalUnDetailMaxDataxTransform;
import kd.fi.cal.report.newreport.stockdiffsumlrpt.dataxtransform.DiffGroupByPeriodDataXTransform;
import kd.fi.cal.report.newreport.stockdiffsumlrpt.dataxtransform.DiffOrderSumKeyEmptyDataxTransform;
import kd.fi.cal.report.newreport.stockdiffsumlrpt.dataxtransform.UpdateBeginInOutEndPriceDataxTransform;
import kd.fi.cal.report.newreport.stockdiffsumlrpt.queryplugin.StockDiffGatherSumQuery;

class StockDiffGatherSumQueryTest {

    private static final String AMOUNTS = "periodbeginqty,periodbeginamount,periodbegindifferamount,periodbeginstandardamount,"
            + "periodinqty,periodinamount,periodindifferamount,periodinstandardamount,periodoutqty,periodoutamount,"
            + "periodoutdifferamount,periodoutstandardamount,periodendqty,periodendamount,periodenddifferamount,periodendstandardamount";

    @BeforeEach
    void clear() {
        EntityStore.clear();
    }

    @Test
    void fillsPeriodsWithoutMovementAndSumsThemOverThePeriodRange() {
        // Balance rows hold from their period until the next row's period (999999: open).
        balance(101L, 202312, 202402, "0 0 0 0 10 1030 30 1000 0 0 0 0 10 1030 30 1000");
        balance(102L, 202402, 999999, "10 1030 30 1000 2 270 10 260 4 432 12 420 8 868 28 840");
        save("cal_bal", "fid", 103L, "calorg", 1L, "costaccount", 2L, "material", 3L, "accounttype", "A", "year", 2024,
                "month", 1, "periodnumber", 202401, "endperiod", 999999, "periodendqty", dec("7"), "periodendstandardamount", dec("70"));
        ReportConf conf = conf("A", DataType.LongType, "calorg,costaccount,material", "A", DataType.StringType, "accounttype",
                "A", DataType.IntegerType, "year,month,periodnumber,endperiod", "B", DataType.LongType, "fid", "B", DEC, AMOUNTS);
        block(conf, "cal_bal", "fid,calorg,costaccount,material,accounttype,year,month,periodnumber,endperiod," + AMOUNTS, null);
        StockDiffGatherSumReportParam param = new StockDiffGatherSumReportParam();
        param.setFilter_startPeriodNumber(202401);
        param.setFilter_endPeriodNumber(202403);
        param.setPeriodNumberList(Arrays.asList(202312, 202401, 202402, 202403));
        param.setStartPeriod(period("2024-01"));
        param.setEndPeriod(period("2024-03"));
        StockDiffGatherSumQuery query = new StockDiffGatherSumQuery();
        query.setQueryParam(new ReportQueryParam());
        query.getQueryParam().getCustomParam().put(StockDiffGatherSumReportParam.class.getName(), param);
        ReportDataCtx ctx = new ReportDataCtx(conf, query.getQueryParam());
        ctx.setShowKeyCols(new LinkedHashSet<>(Arrays.asList("calorg", "costaccount", "material", "year", "month", "periodnumber")));
        StockDiffGatherSumReportParam rptParam = (StockDiffGatherSumReportParam) ctx.getParam(StockDiffGatherSumReportParam.class.getName());

        DataSet result = run(ctx, Arrays.asList(new CalBalUnDetailMaxDataxTransform(rptParam, ctx), new UpdateBeginInOutEndPriceDataxTransform()),
                new DiffOrderSumKeyEmptyDataxTransform(rptParam, ctx));
        DataSet byPeriod = new DiffGroupByPeriodDataXTransform(ctx, rptParam).doTransform(result.copy());

        // 202401 repeats the 202312 row without movement, 202403 the 202402 row; the non-standard row is left out.
        // Prices are standard amount / quantity.
        assertEquals(Arrays.asList(
                "202401 10 1030 0 0 10 1030 100 0 0 100",
                "202402 10 1030 2 4 8 868 100 130 105 105",
                "202403 8 868 0 0 8 868 105 0 0 105"),
                rows(result, "periodnumber,periodbeginqty,periodbeginamount,periodinqty,periodoutqty,periodendqty,periodendamount,"
                        + "periodbeginprice,periodinprice,periodoutprice,periodendprice"));
        // Over the range: the begin of the first period, the sum of the movements, the end of the last period.
        assertEquals(Collections.singletonList("2024-01-2024-03 10 1030 30 1000 2 270 10 260 4 432 12 420 8 868 28 840"),
                rows(byPeriod, "periodnumber," + AMOUNTS));
    }

    private static void balance(long fid, int periodnumber, int endperiod, String amounts) {
        save("cal_bal", decimals(AMOUNTS, amounts, "fid", fid, "calorg", 1L, "costaccount", 2L, "material", 3L, "accounttype", "D",
                "year", periodnumber / 100, "month", periodnumber % 100, "periodnumber", periodnumber, "endperiod", endperiod));
    }

    private static DynamicObject period(String number) {
        DynamicObject period = BusinessDataServiceHelper.newDynamicObject("bd_period");
        period.set("number", number);
        return period;
    }
}
