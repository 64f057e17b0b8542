package kd.fi.cal.report.newreport;

import static kd.fi.cal.report.newreport.ReportRuns.save;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.impl.EntityStore;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.datasource.MainDataSource;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.print.core.plugin.event.BeforeLoadDataEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.report.newreport.estimatedtlrpt.EstimateDtlRptParam;
import kd.fi.cal.report.newreport.estimatesumrpt.common.EstimateSumRptParam;

/**
 * Test data of the estimate reports: periods 2024-01..03 of one period type, one cost account and material, and
 * the sales outbound cost records of that material: S0 initial in 2024-02, S1 and S2 out in 2024-01 (written off in
 * 2024-02 and 2024-01), S3 out in 2024-02 (written off in 2024-03), S4 out in 2024-03, S5 initial in 2024-01 (written
 * off in 2024-03). The reports are queried for 2024-02..03.
 */
public final class EstimateRecords {

    /** The fields that the print templates of the estimate reports print. */
    public static final String[] FIELDS = {"seq", "period", "calorg", "costaccount", "isvoucher", "billno", "billtype",
        "materialnumber", "materialname", "model", "invorg", "warehouse", "baseunit", "currency", "beforeperiodqty",
        "periodinqty", "periodwriteoffqty", "periodinprice", "beforeperiodamount"};

    public static DynamicObject account;
    public static DynamicObject org;
    public static DynamicObject unit;
    public static DynamicObject currency;
    /** The bill type, inventory org and warehouse of the records. */
    private static DynamicObject[] billOrgWarehouse;
    public static DynamicObject material;
    public static DynamicObject group;
    /** Periods 2024-01, 2024-02 and 2024-03. */
    public static DynamicObject[] periods;
    private static String bill;

    /** The records, of the sales outbound bill or (purchase) of a purchase inbound bill that the common setting names. */
    public static void seed(boolean purchase) {
        EntityStore.clear();
        bill = purchase ? "im_purinbill" : "im_saloutbill";
        if (purchase) {
            DynamicObject setting = BusinessDataServiceHelper.newDynamicObject("cal_commonsetting");
            setting.getDynamicObjectCollection("purbiztype").addNew().set("fbasedataid", save("bos_entityobject", "id", bill));
            SaveServiceHelper.save(new DynamicObject[]{setting});
        }
        org = save("bos_org", "name", "Org");
        unit = save("bd_measureunits", "name", "pcs", "precision", 1);
        currency = save("bd_currency", "name", "CNY", "amtprecision", 2, "priceprecision", 4, "sign", "¥");
        periods = new DynamicObject[3];
        for (int i = 0; i < 3; i++) {
            periods[i] = save("bd_period", "periodyear", 2024, "periodnumber", i + 1, "periodtype", 7L,
                    "isadjustperiod", false, "name", "2024-0" + (i + 1));
        }
        account = save("cal_bd_costaccount", "name", "CA", "calpolicy", save("cal_bd_calpolicy", "periodtype", 7L));
        billOrgWarehouse = new DynamicObject[]{save("bos_billtype", "name", purchase ? "Purchase in" : "Sale out"),
            save("bos_org", "name", "Inv"), save("bd_warehouse", "name", "W1")};
        material = save("bd_material", "number", "M1", "name", "Bolt");
        material.getDynamicObjectCollection("multilanguagetext").addNew().set("modelnum", "M8");
        SaveServiceHelper.save(new DynamicObject[]{material});
        group = save("bd_materialgroup", "number", "G1", "longnumber", "G1");
        save("bd_materialgroupdetail", "standard", 730148448254487552L, "material", material, "group", group);
        costRecord(material, "S0", true, 1, 0, 5, 50);
        costRecord(material, "S1", false, 0, 1, 10, 100);
        costRecord(material, "S2", false, 0, 0, 4, 40);
        costRecord(material, "S3", false, 1, 2, 6, 66);
        costRecord(material, "S4", false, 2, -1, 3, 36);
        costRecord(material, "S5", true, 0, 2, 2, 20);
    }

    /** A saved record of the material booked in periods[period], written off in periods[writeOff] (none when negative). */
    public static DynamicObject costRecord(DynamicObject material, String billno, boolean init, int period, int writeOff, int qty, int amount) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("cal_costrecord");
        Object[] values = {"billno", billno, "billstatus", "C", "bizentityobject", bill, "isinitbill", init,
            "calorg", org, "costaccount", account, "currency", currency, "period", periods[period],
            "billtype", billOrgWarehouse[0], "storageorgunit", billOrgWarehouse[1],
            "bookdate", new Date(1704067200000L + 2_000_000_000L * period + qty), "auditdate", new Date()};
        for (int i = 0; i < values.length; i += 2) {
            record.set((String) values[i], values[i + 1]);
        }
        if (writeOff >= 0) {
            record.set("writeoffperiod", periods[writeOff]);
        }
        DynamicObject entry = record.getDynamicObjectCollection("entry").addNew();
        entry.set("material", material);
        entry.set("baseunit", unit);
        entry.set("warehouse", billOrgWarehouse[2]);
        entry.set("baseqty", new BigDecimal(qty));
        entry.set("actualcost", new BigDecimal(amount));
        SaveServiceHelper.save(new DynamicObject[]{record});
        return record;
    }

    /** The detail reports' parameter of the cost account for 2024-02..03, as the report's filter fills it. */
    public static EstimateDtlRptParam dtlParam(EstimateDtlRptParam param) {
        param.setCostAccountIdSet(Collections.singleton(account.getLong("id")));
        param.setStartPeriodNumber(202402);
        param.setEndPeriodNumber(202403);
        return param;
    }

    /** The summary reports' parameter of the cost account for 2024-02..03, as the report's filter fills it. */
    public static EstimateSumRptParam sumParam() {
        EstimateSumRptParam param = new EstimateSumRptParam();
        param.setCostAccountIdSet(Collections.singleton(account.getLong("id")));
        param.setStartPeriodNumber(202402);
        param.setEndPeriodNumber(202403);
        param.setStartPeriodId(periods[1].getLong("id"));
        return param;
    }

    /**
     * Queries the report as the report page does: the view of the report id, whose query parameter carries the
     * period filter of 2024-02..03 and the parameter object that the report's filter fills.
     */
    public static ReportView query(String reportId, Object param) {
        ReportQueryParam queryParam = ReportRuns.queryParam(param.getClass().getName(), param);
        for (int i = 1; i <= 2; i++) {
            FilterItemInfo item = new FilterItemInfo();
            item.setPropName(i == 1 ? "startperiod" : "endperiod");
            item.setValue(periods[i]);
            queryParam.getFilter().getFilterItems().add(item);
        }
        return ReportRuns.query(reportId, queryParam);
    }

    /**
     * Prints the rows that the report's run put into the view, through the plug-in as the print host does: the main
     * data source with two loaded rows, then the printhead and a data source whose template prints FIELDS. Gives the
     * number of main rows left, then each custom row's fields.
     */
    public static List<String> print(AbstractPrintPlugin plugin, ReportView view) {
        String pageId = view.getFormShowParameter().getPageId();
        MainDataSource main = new MainDataSource("main", pageId);
        plugin.beforeLoadData(new BeforeLoadDataEvent(main));
        AfterLoadDataEvent loaded = new AfterLoadDataEvent(main, Arrays.asList(new DataRowSet(), new DataRowSet()));
        plugin.afterLoadData(loaded);
        List<String> printed = new ArrayList<>();
        printed.add(String.valueOf(loaded.getDataRowSets().size()));
        for (String dsName : new String[]{"printhead", "entry"}) {
            CustomDataLoadEvent custom = new CustomDataLoadEvent(new CustomDataSource(dsName, pageId, Arrays.asList(FIELDS)));
            plugin.loadCustomData(custom);
            custom.getCustomDataRows().forEach(printRow -> printed.add(printRow.getFields().toString()));
        }
        return printed;
    }

    private EstimateRecords() {
    }
}
