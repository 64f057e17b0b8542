package kd.fi.cal.report.newreport.estimatedtlrpt.handle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.conf.ReportConf;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.ReportDataRunner;
import kd.fi.cal.report.newreport.EstimateRecords;
import kd.fi.cal.report.newreport.estimatedtlrpt.EstimateDtlRptParam;
import kd.fi.cal.report.newreport.estimatedtlrpt.queryplugin.SaleEstimateDtlRptQuery;
import kd.fi.cal.report.newreport.estimatedtlrpt.queryplugin.StockEstimateQueryPlugin;

class SaleEstimateDtlRptHandleTest {

    private static final String[] DIMS = {"calorg", "costaccount", "material", "materialnum", "period", "baseunit",
        "currency", "bookdate", "billno", "billid"};
    private static final String[] SOURCES = {"calorg", "costaccount", "entry.material", "entry.material.number",
        "period", "entry.baseunit", "currency", "bookdate", "billno", "id", "period.periodtype", "writeoffperiod",
        "entry.id", "entry.baseqty", "entry.actualcost", "auditdate"};
    private static final String[] OTHERS = {"periodtype", "writeoffperiod", "subentryid", "baseqty", "actualamount",
        "auditdate", "entryid", "blockflag"};
    private static final String[] MEASURES = {"periodinqty", "periodinamount", "periodwriteoffqty",
        "periodwriteoffamount", "periodnotwriteoffqty", "periodnotwriteoffamount", "beforeperiodqty",
        "beforeperiodamount", "beforeperiodwfqty", "beforeperiodwfamount", "initqty", "initamount"};

    @Test
    void runsTheCostRecordsIntoPeriodBeginDetailPeriodSumAndTotalRowsWithPrices() {
        EstimateRecords.seed();
        ReportConf conf = new ReportConf();
        ReportColumn billno = new ReportColumn();
        billno.setFieldKey("billno");
        conf.getColumns().add(billno);

        DataSet rows = run(conf, new EstimateDtlRptParam());

        // Opening 12 (S1, S2 and the initial S5 out before 2024-02, S2 written off then) plus the initial S0 5, rolled
        // through 2024-02 (S3 out 6, S1 written off 10) and 2024-03 (S4 out 3, S5 and S3 written off); group G1.
        long group = EstimateRecords.group.getLong("id");
        assertEquals(Arrays.asList(
            "期初余额 null 2024-02 null 17 0 0 0 170 10 0",
            "M1 S1 2024-02 " + group + " 7 0 10 0 70 10 0",
            "M1 S3 2024-02 " + group + " 13 6 0 6 136 10.4615384615 11",
            "本期合计 null 2024-02 null 13 6 10 6 136 10.4615384615 11",
            "期初余额 null 2024-03 null 13 0 0 0 136 10.4615384615 0",
            "M1 S5 2024-03 " + group + " 11 0 2 0 116 10.5454545455 0",
            "M1 S3 2024-03 " + group + " 5 0 6 -6 50 10 0",
            "M1 S4 2024-03 " + group + " 8 3 0 3 86 10.75 12",
            "本期合计 null 2024-03 null 8 3 8 -3 86 10.75 12",
            "总计 null null null 8 9 18 8 86 10.75 11.3333333333"),
            EstimateRecords.rows(rows, "materialnum", "billno", "period", "group", "beforeperiodqty", "periodinqty",
                "periodwriteoffqty", "periodnotwriteoffqty", "beforeperiodamount", "beforeperiodprice", "periodinprice"));
        assertTrue(billno.isHyperlink());
        assertEquals("[billno, currency, baseunit, billid, entryid, linetype, beginrow, periodsumrow, sumrow]",
            conf.getColumns().stream().map(col -> ((ReportColumn) col).getFieldKey()).collect(Collectors.toList()).toString());
        assertNull(new StockEstimateQueryPlugin().export(new ReportQueryParam(), null));
    }

    @Test
    void keepsOnlyTheMaterialsOfTheChosenCategoryOrFromNumber() {
        EstimateRecords.seed();
        DynamicObject m2 = EstimateRecords.save("bd_material", "number", "M2", "name", "Nut");
        EstimateRecords.save("bd_materialgroupdetail", "standard", 730148448254487552L, "material", m2, "group",
            EstimateRecords.group);
        EstimateRecords.costRecord(m2, "S6", false, 1, -1, 1, 10);
        DynamicObject category = EstimateRecords.save("bd_materialgroup", "number", "C1");
        EstimateRecords.save("bd_materialcalinfo", "masterid", EstimateRecords.material.getLong("id"), "group", category,
            "status", "C");
        EstimateRecords.save("bd_materialcalinfo", "masterid", m2.getLong("id"), "group", category, "status", "A");
        EstimateDtlRptParam byCategory = new EstimateDtlRptParam();
        byCategory.setMatcategory(selected(category));
        EstimateDtlRptParam fromM2 = new EstimateDtlRptParam();
        fromM2.setMaterialFrom(selected(m2));

        assertEquals("[M1]", materials(run(new ReportConf(), byCategory)));
        assertEquals("[M2]", materials(run(new ReportConf(), fromM2)));
    }

    /** The base data chosen in a multi-select field. */
    private static DynamicObjectCollection selected(DynamicObject value) {
        DynamicObjectCollection selected = new DynamicObjectCollection();
        selected.add(EstimateRecords.save("bd_selected", "fbasedataid", value));
        return selected;
    }

    private static String materials(DataSet rows) {
        return EstimateRecords.rows(rows.filter("billno is not null"), "materialnum").stream().distinct()
            .collect(Collectors.toList()).toString();
    }

    private static DataSet run(ReportConf conf, EstimateDtlRptParam param) {
        SrcBlockConf block = new SrcBlockConf();
        block.setSrcEntity("cal_costrecord_subentity");
        List<String> cols = new ArrayList<>(Arrays.asList(DIMS));
        cols.addAll(Arrays.asList(OTHERS));
        for (int i = 0; i < cols.size(); i++) {
            conf.getBigTableColConf().add(new BigTableColConf(cols.get(i), i < DIMS.length ? "A" : "B", null));
            if (i < SOURCES.length) {
                block.getRepoColSrcColMap().put(cols.get(i), SOURCES[i]);
            }
        }
        block.getDefVals().put("blockflag", "");
        for (String measure : MEASURES) {
            conf.getBigTableColConf().add(new BigTableColConf(measure, "C", DataType.BigDecimalType));
            block.getDefVals().put(measure, BigDecimal.ZERO);
        }
        conf.getSrcBlockConf().add(block);
        param.setCostAccountIdSet(Collections.singleton(EstimateRecords.account.getLong("id")));
        param.setStartPeriodNumber(202402);
        param.setEndPeriodNumber(202403);
        SaleEstimateDtlRptQuery query = new SaleEstimateDtlRptQuery();
        query.setQueryParam(new ReportQueryParam());
        query.getQueryParam().getCustomParam().put(EstimateDtlRptParam.class.getName(), param);
        return ReportDataRunner.run(new SaleEstimateDtlRptHandle(), new ReportDataCtx(conf, query.getQueryParam()));
    }
}
