package kd.fi.cal.report.newreport.estimatesumrpt.transform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.conf.ReportConf;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.ReportDataRunner;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.fi.cal.report.newreport.EstimateRecords;
import kd.fi.cal.report.newreport.estimatesumrpt.common.EstimateSumRptParam;
import kd.fi.cal.report.newreport.estimatesumrpt.queryplugin.SaleEstimateSumRptQuery;
import kd.fi.cal.report.newreport.estimatesumrpt.queryplugin.StockEstimateSumRptQuery;

class AfterUnionDataxTransformTest {

    private static final String[] COLS = {"calorg", "costaccount", "material", "periodtype", "period",
        "writeoffperiod", "baseqty", "actualamount"};
    private static final String[] SOURCES = {"calorg", "costaccount", "entry.material", "period.periodtype", "period",
        "writeoffperiod", "entry.baseqty", "entry.actualcost"};
    private static final String[] MEASURES = {"periodinqty", "periodinamount", "periodwriteoffqty",
        "periodwriteoffamount", "periodnotwriteoffqty", "periodnotwriteoffamount", "beforeperiodqty",
        "beforeperiodamount", "initqty", "initamount"};

    @Test
    void runsTheBlocksThroughTheTransformsIntoOneRowPerPeriodWithRolledBalancesAndPrices() {
        EstimateRecords.seed();
        EstimateSumRptParam param = new EstimateSumRptParam();
        param.setCostAccountIdSet(Collections.singleton(EstimateRecords.account.getLong("id")));
        param.setStartPeriodNumber(202402);
        param.setEndPeriodNumber(202403);
        param.setStartPeriodId(EstimateRecords.periods[1].getLong("id"));
        Object[] before = {EstimateRecords.periods[0].getLong("id")};
        Object[] range = {EstimateRecords.periods[1].getLong("id"), EstimateRecords.periods[2].getLong("id")};
        ReportConf conf = new ReportConf();
        for (String col : COLS) {
            conf.getBigTableColConf().add(new BigTableColConf(col, "A", null));
        }
        conf.getBigTableColConf().add(new BigTableColConf("blockflag", "B", DataType.StringType));
        for (String measure : MEASURES) {
            conf.getBigTableColConf().add(new BigTableColConf(measure, "C", DataType.BigDecimalType));
        }
        block(conf, param, "periodOut", new QFilter("period", "in", range).and("isinitbill", "=", false));
        block(conf, param, "periodWF", new QFilter("writeoffperiod", "in", range));
        block(conf, param, "beforePDOut", new QFilter("period", "in", before));
        block(conf, param, "beforePDWF", new QFilter("period", "in", before).and("writeoffperiod", "in", before));
        block(conf, param, "periodInit", new QFilter("isinitbill", "=", true));
        SaleEstimateSumRptQuery query = new SaleEstimateSumRptQuery();
        query.setQueryParam(new ReportQueryParam());
        ReportDataCtx ctx = new ReportDataCtx(conf, query.getQueryParam());
        ctx.setShowKeyCols(new LinkedHashSet<>(Arrays.asList("calorg", "costaccount", "material")));

        // No handle exists for this report: the run wires its transforms in the order that the code implies.
        DataSet rows = ReportDataRunner.run(new IReportDataHandle() {
            @Override
            public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
                transCollector.add(new BeforePeriodDataxTransform(param));
                transCollector.add(new AfterUnionDataxTransform(param, ctx));
                transCollector.add(new CalPriceDataXTransform(param));
                // The sum-row step that adds total rows is missing; its detail rows carry zero row flags.
                transCollector.add(data -> data.addFields(new Field[]{new Field("sumrow", DataType.IntegerType),
                    new Field("periodrow", DataType.IntegerType), new Field("subrow", DataType.IntegerType)}, new Object[]{0, 0, 0}));
            }

            @Override
            public void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {
                transCollector.add(new DoOrderDataSetTransfrom(param, ctx));
            }
        }, ctx);

        // 2024-02 opens with 12 (16 out before, 4 written off then) plus the initial 5 and rolls on into 2024-03.
        assertEquals(Arrays.asList("2024-02 17 6 10 13 170 136 11 10.4615384615", "2024-03 13 3 8 8 136 86 12 10.75"),
            EstimateRecords.rows(rows, "period", "beforeperiodqty", "periodinqty", "periodwriteoffqty", "periodendqty",
                "beforeperiodamount", "periodendamount", "periodinprice", "periodendprice"));
        assertNull(new StockEstimateSumRptQuery().export(query.getQueryParam(), null));
    }

    private static void block(ReportConf conf, EstimateSumRptParam param, String flag, QFilter filter) {
        SrcBlockConf block = new SrcBlockConf();
        block.setSrcEntity("cal_costrecord_subentity");
        for (int i = 0; i < COLS.length; i++) {
            block.getRepoColSrcColMap().put(COLS[i], SOURCES[i]);
        }
        for (String measure : MEASURES) {
            block.getDefVals().put(measure, BigDecimal.ZERO);
        }
        block.setDataFs(filter);
        block.getDataTransform().add(new AllBolckDataXTransform(param, flag));
        conf.getSrcBlockConf().add(block);
    }
}
