/*
 * Runs the stock detail report the way its page does and compares the rendered rows with expected
 * strings. setUp empties the entity store and saves one cost account and one material. Each test
 * then saves periods, cost records and period balances for them. query opens a ReportView with the
 * page's form plug-in, runs ReportDataRunner on it and renders each row as its COLUMNS values
 * joined by spaces.
 */
package kd.fi.cal.report.newreport.stockdetailrpt.handle;

import static kd.fi.cal.report.newreport.ReportRuns.rows;
import static kd.fi.cal.report.newreport.ReportRuns.dec;
import static kd.fi.cal.report.newreport.ReportRuns.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bplat.scmc.report.core.ReportDataRunner;
import kd.fi.cal.report.newreport.stockdetailrpt.formplugin.StockDetailNewRptFormPlugin;

class StockDetailRptHandleTest {
    /**
     * Order of the values in each rendered row; every expected string follows it, so a column
     * added here shifts all of them.
     */
    private static final String[] COLUMNS = {"linetype", "billtypename", "periodinqty", "periodinamount",
        "periodinprice", "periodoutqty", "periodoutamount", "periodoutprice", "periodendqty", "periodendamount",
        "periodendprice"};

    private DynamicObject account;
    private DynamicObject material;

    @BeforeEach
    void setUp() {
        // Removes what earlier tests saved so their records and balances don't enter this test's
        // report.
        EntityStore.clear();
        account = save("cal_bd_costaccount", "name", "CA1");
        material = save("bd_material", "number", "M1");
    }

    @Test
    void showsTheBillsAndBalancesOfTheHeadFiltersFromTheReportPage() {
        DynamicObject january = save("bd_period", "periodyear", 2024, "periodnumber", 1);
        DynamicObject february = save("bd_period", "periodyear", 2024, "periodnumber", 2);
        // A second cost account whose February record and balance the cost account head filter
        // must keep out.
        DynamicObject other = save("cal_bd_costaccount", "name", "CA2");
        costRecord(account, february, "2024-02-10", "IN", "Purchase in", "3 100 0");
        // Booked before the purchase of 2024-02-10 though saved after it; the expected rows list
        // it first, so bills come in book date order.
        costRecord(account, february, "2024-02-05", "OUT", "Sale out", "1 40 35");
        costRecord(account, january, "2024-01-10", "IN", "Purchase in", "5 50 0");
        costRecord(other, february, "2024-02-10", "IN", "Purchase in", "7 70 0");
        // Begin 2 / 60 and end 4 / 120: the opening row shows 2 60 at 60 / 2 = 30, and the closing
        // row shows 4 120 at 120 / 4 = 30.
        balance(account, february, "2 60 4 120");
        balance(account, january, "0 0 2 60");
        balance(other, february, "9 9 16 79");

        // The page's plug-in gives the parameter; the head filters hold for the balances and the bills. The in price
        // is amount / quantity, the out price the bill's unit price; the summary rows' prices are amount / quantity.
        assertEquals(Arrays.asList(
                "1  0 0 0 0 0 0 2 60 30",
                "null Sale out 0 0 0 1 40 35 0 0 0",
                "null Purchase in 3 100 33.3333333333 0 0 0 0 0 0",
                "3  3 100 33.3333333333 1 40 40 null null 0",
                "2  0 0 0 0 0 0 4 120 30",
                "4  3 100 33.3333333333 1 40 40 null null 0",
                "5  3 100 33.3333333333 1 40 40 null null 0"),
                query(new QFilter("costaccount", "=", account.getLong("id")),
                        new QFilter("period", "=", february.getLong("id"))));
    }

    @Test
    void ordersEachPeriodThenTheTotalAndTheYearTotals() {
        // A period in 2023 and one in 2024, so the two year totals (linetype 5) differ from the
        // grand total (linetype 4).
        DynamicObject december = save("bd_period", "periodyear", 2023, "periodnumber", 12);
        DynamicObject january = save("bd_period", "periodyear", 2024, "periodnumber", 1);
        costRecord(account, january, "2024-01-15", "IN", "Purchase in", "2 20 0");
        costRecord(account, december, "2023-12-20", "OUT", "Sale out", "1 10 0");
        costRecord(account, december, "2023-12-03", "IN", "Purchase in", "4 36 0");
        balance(account, january, "3 26 5 46");
        balance(account, december, "0 0 3 26");

        // Worked values: December closes at 3 26 with price 26 / 3 = 8.6666666667, January closes
        // at 5 46 with 9.2, and the grand total's in 6 56 gives 9.3333333333.
        assertEquals(Arrays.asList(
                "1  0 0 0 0 0 0 0 0 0",
                "null Purchase in 4 36 9 0 0 0 0 0 0",
                "null Sale out 0 0 0 1 10 10 0 0 0",
                "3  4 36 9 1 10 10 null null 0",
                "2  0 0 0 0 0 0 3 26 8.6666666667",
                "1  0 0 0 0 0 0 3 26 8.6666666667",
                "null Purchase in 2 20 10 0 0 0 0 0 0",
                "3  2 20 10 0 0 0 null null 0",
                "2  0 0 0 0 0 0 5 46 9.2",
                "4  6 56 9.3333333333 1 10 10 null null 0",
                "5  4 36 9 1 10 10 null null 0",
                "5  2 20 10 0 0 0 null null 0"),
                query());
    }

    /** The rows of the report queried from its page with the head filters; the page's plug-in gives the parameter. */
    private static List<String> query(QFilter... headFilters) {
        ReportQueryParam queryParam = new ReportQueryParam();
        // With no filters the list stays empty, and the report covers every saved period and cost
        // account, as the second test expects.
        queryParam.getFilter().getHeadFilters().addAll(Arrays.asList(headFilters));
        ReportShowParameter show = new ReportShowParameter();
        show.setFormId("cal_stockdetailrpt");
        show.setQueryParam(queryParam);
        ReportView view = new ReportView(show, new StockDetailNewRptFormPlugin());
        // The view must be opened before ReportDataRunner.query, so the query runs on the
        // parameter prepared when the view opens.
        view.open();
        ReportDataRunner.query(view);
        return rows(view, COLUMNS);
    }

    /** A cost record of one entry: base quantity, actual cost and unit actual cost, space-listed. */
    private void costRecord(DynamicObject costAccount, DynamicObject period, String bookDate, String calBillType,
            String billType, String qtyCostPrice) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("cal_costrecord");
        record.set("costaccount", costAccount);
        record.set("period", period);
        // The date-only string becomes midnight in the system time zone, so ordering goes by the
        // day.
        record.set("bookdate", Date.from(LocalDate.parse(bookDate).atStartOfDay(ZoneId.systemDefault()).toInstant()));
        record.set("calbilltype", calBillType);
        record.set("billtype", save("bos_billtype", "name", billType));
        // Only calbilltype "IN" picks the purchase in entity; any other value, such as "OUT",
        // picks the sale out entity.
        record.set("bizentityobject", "IN".equals(calBillType) ? "im_purinbill" : "im_saloutbill");
        DynamicObject entry = record.getDynamicObjectCollection("entry").addNew();
        entry.set("material", material);
        // Expects exactly three values split on single spaces; fewer throws
        // ArrayIndexOutOfBoundsException.
        String[] values = qtyCostPrice.split(" ");
        entry.set("baseqty", dec(values[0]));
        entry.set("actualcost", dec(values[1]));
        entry.set("unitactualcost", dec(values[2]));
        SaveServiceHelper.save(new DynamicObject[]{record});
    }

    /** A period balance of the material: begin quantity and actual cost, end quantity and actual cost. */
    private void balance(DynamicObject costAccount, DynamicObject period, String beginEnd) {
        // Four values in the order begin quantity, begin actual cost, end quantity, end actual
        // cost.
        String[] values = beginEnd.split(" ");
        save("cal_balance", "costaccount", costAccount, "period", period, "material", material,
                "periodbeginqty", dec(values[0]), "periodbeginactualcost", dec(values[1]),
                "periodendqty", dec(values[2]), "periodendactualcost", dec(values[3]));
    }
}
