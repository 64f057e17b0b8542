package kd.fi.cal.report.newreport.stockdetailrpt.handle;

import static kd.fi.cal.report.newreport.ReportRuns.rows;
import static kd.fi.cal.report.newreport.ReportRuns.dec;
import static kd.fi.cal.report.newreport.ReportRuns.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.report.newreport.ReportRuns;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailRptParam;
import kd.fi.cal.report.newreport.stockdetailrpt.formplugin.StockDetailNewRptFormPlugin;

class StockDetailRptHandleTest {

    @Test
    void pricesTheCostRecordsAndMarksTheOpeningBalanceOfTheFilteredCostAccount() {
        EntityStore.clear();
        DynamicObject account = save("cal_bd_costaccount", "name", "CA");
        DynamicObject material = save("bd_material", "number", "M1");
        long in = costRecord("IN", "Purchase in", "im_purinbill", material, "3 100 0");
        long out = costRecord("OUT", "Sale out", "im_saloutbill", material, "1 40 35");
        save("cal_balance", "costaccount", account, "material", material, "periodbeginqty", dec("2"),
                "periodbeginactualcost", dec("60"));
        save("cal_balance", "costaccount", save("cal_bd_costaccount", "name", "Other"), "material", material,
                "periodbeginqty", dec("9"), "periodbeginactualcost", dec("9"));
        ReportQueryParam queryParam = ReportRuns.queryParam(StockDetailNewRptFormPlugin.class.getName(),
                new StockDetailRptParam());
        queryParam.getFilter().getHeadFilters().add(new QFilter("costaccount", "=", account.getLong("id")));
        ReportView view = ReportRuns.query("cal_stockdetailrpt", queryParam);

        // The in price is amount / quantity, the out price the bill's unit price; the opening balance of the head
        // filter's cost account only, as a period row of line type 1 without bill, with its end price.
        assertEquals(Arrays.asList(
                "null Purchase in im_purinbill " + in + " 33.3333333333 0 0 0",
                "null Sale out im_saloutbill " + out + " 0 35 0 0",
                "1  period_all_detail 0 0 0 2 30"),
                rows(view, "linetype", "billtypename", "bizentityobject", "billid", "periodinprice", "periodoutprice",
                        "periodendqty", "periodendprice"));
    }

    /** The id of a new cost record of one entry: base quantity, actual cost and unit actual cost, space-listed. */
    private static long costRecord(String calBillType, String billType, String bill, DynamicObject material,
            String qtyCostPrice) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("cal_costrecord");
        record.set("calbilltype", calBillType);
        record.set("billtype", save("bos_billtype", "name", billType));
        record.set("bizentityobject", bill);
        DynamicObject entry = record.getDynamicObjectCollection("entry").addNew();
        entry.set("material", material);
        String[] values = qtyCostPrice.split(" ");
        entry.set("baseqty", dec(values[0]));
        entry.set("actualcost", dec(values[1]));
        entry.set("unitactualcost", dec(values[2]));
        SaveServiceHelper.save(new DynamicObject[]{record});
        return record.getLong("id");
    }
}
