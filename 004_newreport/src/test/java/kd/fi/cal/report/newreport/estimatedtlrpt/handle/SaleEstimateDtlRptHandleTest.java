/*
 * Checks that the sale estimate detail report, queried by its report id over the seeded estimate
 * records, gives for each period an opening row, one row per bill, a period total and then a grand
 * total, and that its material filters narrow the rows. Each test seeds through EstimateRecords,
 * fills an EstimateDtlRptParam, queries, and reads the rows as space-joined strings through
 * ReportRuns.rows. The column checks read ReportRuns.columns, which the query just run has set, so
 * they must come after that query. The helpers add a second material M2 in group G2 and build
 * multi-select values so that the filter tests can compare which materials are left.
 */
package kd.fi.cal.report.newreport.estimatedtlrpt.handle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.ReportColumn;
import kd.bos.mvc.report.ReportView;
import kd.fi.cal.report.newreport.EstimateRecords;
import kd.fi.cal.report.newreport.ReportRuns;
import kd.fi.cal.report.newreport.estimatedtlrpt.EstimateDtlRptParam;

class SaleEstimateDtlRptHandleTest {

    @Test
    void runsTheCostRecordsIntoPeriodBeginDetailPeriodSumAndTotalRowsWithPrices() {
        EstimateRecords.seed(false);
        ReportView view = EstimateRecords.query("cal_saleestimatedtlrpt", EstimateRecords.dtlParam(new EstimateDtlRptParam()));

        // Opening 12 (S1, S2 and the initial S5 out before 2024-02, S2 written off then) plus the initial S0 5, rolled
        // through 2024-02 (S3 out 6, S1 written off 10) and 2024-03 (S4 out 3, S5 and S3 written off); group G1.
        long group = EstimateRecords.group.getLong("id");
        // Each bill row carries the running balance. For S3 in 2024-02: 7 + 6 = 13 in quantity,
        // and 70 + 6 × 11 = 136 in amount, so the price is 136 / 13 = 10.4615384615. The grand
        // total's in price is (6 × 11 + 3 × 12) / 9 = 102 / 9 = 11.3333333333.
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
            "总计 null null null 8 9 18 -3 86 10.75 11.3333333333"),
            ReportRuns.rows(view, "materialnum", "billno", "period", "group", "beforeperiodqty", "periodinqty",
                "periodwriteoffqty", "periodnotwriteoffqty", "beforeperiodamount", "beforeperiodprice", "periodinprice"));
        // The bill number links to its bill; the row flags are shown as hidden columns.
        assertTrue(ReportRuns.columns.stream().anyMatch(col -> ((ReportColumn) col).getFieldKey().equals("billno")
            && ((ReportColumn) col).isHyperlink()));
        // The hidden flag columns are compared as one string, so their order counts as well as
        // their set.
        assertEquals("[linetype, beginrow, periodsumrow, sumrow]", ReportRuns.columns.stream()
            .filter(col -> ((ReportColumn) col).isHide()).map(col -> ((ReportColumn) col).getFieldKey())
            .collect(Collectors.toList()).toString());
    }

    @Test
    void keepsOnlyTheMaterialsOfTheChosenCategoryOrFromNumber() {
        // Seeding M2 comes first because it reseeds the base records that the category links below
        // refer to.
        DynamicObject m2 = seedM2InGroupG2().getDynamicObject("material");
        DynamicObject category = ReportRuns.save("bd_materialgroup", "number", "C1");
        ReportRuns.save("bd_materialcalinfo", "masterid", EstimateRecords.material.getLong("id"), "group", category,
            "status", "C");
        // M2's link to the same category has status A. The expected "[M1]" shows that only the
        // status C link puts a material into the category.
        ReportRuns.save("bd_materialcalinfo", "masterid", m2.getLong("id"), "group", category, "status", "A");
        EstimateDtlRptParam byCategory = new EstimateDtlRptParam();
        byCategory.setMatcategory(selected(category));
        EstimateDtlRptParam fromM2 = new EstimateDtlRptParam();
        fromM2.setMaterialFrom(selected(m2));

        assertEquals("[M1]", materials(byCategory));
        // A range that starts at M2 leaves out M1.
        assertEquals("[M2]", materials(fromM2));
    }

    @Test
    void keepsTheMaterialRangeAndGroupWithTheGroupColumnHidden() {
        DynamicObject m2G2 = seedM2InGroupG2();
        EstimateDtlRptParam fromM2 = new EstimateDtlRptParam();
        fromM2.setMaterialFrom(selected(m2G2.getDynamicObject("material")));
        // Hiding the group column must not stop the range filter, or the group filter below, from
        // applying.
        fromM2.setNotShowMaterialGroup(true);
        EstimateDtlRptParam byGroup = new EstimateDtlRptParam();
        byGroup.setMulmaterialgroup(selected(m2G2.getDynamicObject("group")));
        byGroup.setNotShowMaterialGroup(true);

        assertEquals("[M2]", materials(fromM2));
        assertEquals("[M2]", materials(byGroup));
    }

    /** The records and a material M2 with an outbound record S6 in 2024-02; gives M2's group detail (group G2). */
    private static DynamicObject seedM2InGroupG2() {
        EstimateRecords.seed(false);
        DynamicObject g2 = ReportRuns.save("bd_materialgroup", "number", "G2", "longnumber", "G2");
        DynamicObject m2 = ReportRuns.save("bd_material", "number", "M2", "name", "Nut");
        EstimateRecords.costRecord(m2, "S6", false, 1, -1, 1, 10);
        // The returned group detail carries both M2 and G2, so callers take the material or the
        // group from it.
        return ReportRuns.save("bd_materialgroupdetail", "standard", 730148448254487552L, "material", m2, "group", g2);
    }

    /** The base data chosen in a multi-select field. */
    private static DynamicObjectCollection selected(DynamicObject value) {
        DynamicObjectCollection selected = new DynamicObjectCollection();
        // Each chosen value is wrapped in a saved bd_selected row whose fbasedataid points at the
        // base data. The multi-select setters of the parameter take a collection of these rows.
        selected.add(ReportRuns.save("bd_selected", "fbasedataid", value));
        return selected;
    }

    private static String materials(EstimateDtlRptParam param) {
        ReportView view = EstimateRecords.query("cal_saleestimatedtlrpt", EstimateRecords.dtlParam(param));
        // The opening, period total and grand total rows have no bill number, so rows starting
        // with "null" are dropped. The material number is then taken from the rest, with
        // duplicates removed in first-seen order: for example "S3 M1" gives "M1".
        return ReportRuns.rows(view, "billno", "materialnum").stream().filter(row -> !row.startsWith("null"))
            .map(row -> row.split(" ")[1]).distinct().collect(Collectors.toList()).toString();
    }
}
