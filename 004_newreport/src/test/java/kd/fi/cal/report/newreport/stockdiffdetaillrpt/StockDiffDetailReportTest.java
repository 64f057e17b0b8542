package kd.fi.cal.report.newreport.stockdiffdetaillrpt;

import static kd.fi.cal.report.newreport.StockReportRuns.DEC;
import static kd.fi.cal.report.newreport.StockReportRuns.block;
import static kd.fi.cal.report.newreport.StockReportRuns.conf;
import static kd.fi.cal.report.newreport.StockReportRuns.dec;
import static kd.fi.cal.report.newreport.StockReportRuns.rows;
import static kd.fi.cal.report.newreport.StockReportRuns.run;
import static kd.fi.cal.report.newreport.StockReportRuns.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Date;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.impl.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bplat.scmc.report.conf.ReportConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.fi.cal.report.newreport.stockdiffdetaillrpt.dataxtransform.CalPeriodEndDataxTransform;
import kd.fi.cal.report.newreport.stockdiffdetaillrpt.dataxtransform.CostAdjustSelectsFieldUnionDataxTransform;
import kd.fi.cal.report.newreport.stockdiffdetaillrpt.dataxtransform.CostRecordSelectsFieldUnionDataxTransform;
import kd.fi.cal.report.newreport.stockdiffdetaillrpt.dataxtransform.DealActualCostFieldDataxTransform;
import kd.fi.cal.report.newreport.stockdiffdetaillrpt.dataxtransform.FilterStartPeriodDataxTransform;
import kd.fi.cal.report.newreport.stockdiffdetaillrpt.dataxtransform.GetPeriodBeginDataxTransform;

class StockDiffDetailReportTest {

    @BeforeEach
    void clear() {
        EntityStore.clear();
    }

    @Test
    void runsOpeningBalanceMovementsAndDifferencesIntoPeriodEndBalances() {
        save("cal_balance", "year", 2024, "month", 1, "calorg", 1L, "costaccount", 2L, "material", 3L,
                "periodbeginqty", dec("10"), "periodbeginactualcost", dec("1000"), "periodbegincostdiff", dec("50"),
                "beginstandardcost", dec("950"));
        String common = "calorg,costaccount,material,year,period,bookdate,billno,entryid";
        save("cal_costrecord_subentity", "calorg", 1L, "costaccount", 2L, "material", 3L, "year", 2024, "period", 1,
                "bookdate", Date.valueOf("2024-01-10"), "billno", "R1", "entryid", 11L, "calbilltype", "IN",
                "accounttype", "D", "baseqty", dec("5"), "standardcost", dec("500"));
        save("cal_costrecord_subentity", "calorg", 1L, "costaccount", 2L, "material", 3L, "year", 2024, "period", 2,
                "bookdate", Date.valueOf("2024-02-10"), "billno", "R2", "entryid", 12L, "calbilltype", "OUT",
                "accounttype", "D", "baseqty", dec("3"), "standardcost", dec("300"));
        save("cal_costadjust_subentity", "calorg", 1L, "costaccount", 2L, "material", 3L, "year", 2024, "period", 1,
                "bookdate", Date.valueOf("2024-01-20"), "billno", "A1", "entryid", 13L, "biztype", "A",
                "difftype", "M", "createtype", "C2", "adjustamt", dec("20"));
        ReportConf conf = conf("A", DataType.LongType, "calorg,costaccount,material",
                "B", DataType.IntegerType, "year,period", "B", DataType.DateType, "bookdate,bizdate,audittime",
                "B", DataType.StringType, "billno,calbilltype,billtype,biztype,accounttype,difftype,createtype,srcobject,bizentityobject,billsrctype",
                "B", DataType.BooleanType, "isvoucher", "B", DataType.LongType, "entryid,currency,baseunit,billid",
                "C", DEC, "baseqty,standardcost,unitstandardcost,unitactualcost,adjustamt,periodinqty,periodinamount,"
                        + "periodindifferamount,periodinstandardamount,periodoutqty,periodoutamount,periodoutdifferamount,"
                        + "periodoutstandardamount,periodendqty,periodendamount,periodenddifferamount,periodendstandardamount,"
                        + "unitprice,periodinqtybak,periodinamountbak,periodindifferamountbak,periodinstandardamountbak");
        block(conf, "cal_costrecord_subentity", common + ",calbilltype,accounttype,baseqty,standardcost", null,
                new CostRecordSelectsFieldUnionDataxTransform());
        block(conf, "cal_costadjust_subentity", common + ",biztype,difftype,createtype,adjustamt", null,
                new CostAdjustSelectsFieldUnionDataxTransform(Collections.singletonList(
                        new ValueMapItem("", "C2", new LocaleString("差异调整")))));
        DynamicObject startPeriod = BusinessDataServiceHelper.newDynamicObject("bd_period");
        startPeriod.set("periodyear", 2024);
        startPeriod.set("periodnumber", 1);
        StockDiffDetailReportParam param = new StockDiffDetailReportParam();
        param.setStartPeriod(startPeriod);
        param.setPeriodNumberList(Arrays.asList(202401, 202402));
        ReportDataCtx ctx = new ReportDataCtx(conf, new ReportQueryParam());

        // Each period starts with its opening row (the start period's from the balance); each row carries on
        // the running end balance, where actual cost = standard cost + difference.
        assertEquals(Arrays.asList(
                "null 期初余额 10 1000 50 950",
                "R1 null 15 1500 50 1450",
                "A1 差异调整 15 1520 70 1450",
                "null 期初余额 15 1520 70 1450",
                "R2 null 12 1220 70 1150"),
                rows(run(ctx, Arrays.asList(new DealActualCostFieldDataxTransform(ctx), new GetPeriodBeginDataxTransform(ctx, param)),
                        new CalPeriodEndDataxTransform(param), new FilterStartPeriodDataxTransform(param)),
                        "billno,billtype,periodendqty,periodendamount,periodenddifferamount,periodendstandardamount"));
    }
}
