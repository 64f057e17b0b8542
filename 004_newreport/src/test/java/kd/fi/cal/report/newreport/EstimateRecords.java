package kd.fi.cal.report.newreport;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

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
    public static DynamicObject material;
    public static DynamicObject group;
    /** Periods 2024-01, 2024-02 and 2024-03. */
    public static DynamicObject[] periods;

    public static void seed() {
        EntityStore.clear();
        periods = new DynamicObject[3];
        for (int i = 0; i < 3; i++) {
            periods[i] = save("bd_period", "periodyear", 2024, "periodnumber", i + 1, "periodtype", 7L,
                    "isadjustperiod", false, "name", "2024-0" + (i + 1));
        }
        account = save("cal_bd_costaccount", "name", "CA", "calpolicy", save("cal_bd_calpolicy", "periodtype", 7L));
        material = save("bd_material", "number", "M1", "name", "Bolt");
        group = save("bd_materialgroup", "number", "G1", "longnumber", "G1");
        save("bd_materialgroupdetail", "standard", 730148448254487552L, "material", material, "group", group);
        costRecord(material, "S0", true, 1, 0, 5, 50);
        costRecord(material, "S1", false, 0, 1, 10, 100);
        costRecord(material, "S2", false, 0, 0, 4, 40);
        costRecord(material, "S3", false, 1, 2, 6, 66);
        costRecord(material, "S4", false, 2, -1, 3, 36);
        costRecord(material, "S5", true, 0, 2, 2, 20);
    }

    /** A record of the material booked in periods[period], written off in periods[writeOff] (none when negative). */
    public static void costRecord(DynamicObject material, String billno, boolean init, int period, int writeOff, int qty, int amount) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("cal_costrecord");
        Object[] values = {"billno", billno, "billstatus", "C", "bizentityobject", "im_saloutbill", "isinitbill", init,
            "calorg", 1L, "costaccount", account, "currency", 1L, "period", periods[period],
            "bookdate", new Date(1704067200000L + 2_000_000_000L * period + qty), "auditdate", new Date()};
        for (int i = 0; i < values.length; i += 2) {
            record.set((String) values[i], values[i + 1]);
        }
        if (writeOff >= 0) {
            record.set("writeoffperiod", periods[writeOff]);
        }
        DynamicObject entry = record.getDynamicObjectCollection("entry").addNew();
        entry.set("material", material);
        entry.set("baseunit", 1L);
        entry.set("baseqty", new BigDecimal(qty));
        entry.set("actualcost", new BigDecimal(amount));
        SaveServiceHelper.save(new DynamicObject[]{record});
    }

    /**
     * Prints a report row of 2024-02 (of the detail report: bill S3) through the plug-in as the print host does for
     * the open report of 2024-02..03: the main data source with two loaded rows, then the printhead and a data source
     * whose template prints FIELDS. Gives the number of main rows left, then each custom row's fields.
     */
    public static List<String> print(AbstractPrintPlugin plugin, boolean detail) {
        seed();
        DynamicObject material = save("bd_material", "number", "M1", "name", "Bolt");
        material.getDynamicObjectCollection("multilanguagetext").addNew().set("modelnum", "M8");
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("cal_estimaterpt");
        Object[] values = {"period", periods[1], "calorg", save("bos_org", "name", "Org"), "costaccount", account,
            "materialnum", "M1", "material", material, "baseunit", save("bd_measureunits", "name", "pcs", "precision", 1),
            "currency", save("bd_currency", "name", "CNY", "amtprecision", 2, "priceprecision", 4, "sign", "¥"),
            "beforeperiodqty", new BigDecimal("1234.56"), "periodinqty", new BigDecimal(6), "periodwriteoffqty",
            BigDecimal.ZERO, "periodinprice", new BigDecimal(11), "beforeperiodamount", new BigDecimal("13579.125"),
            "isvoucher", true, "billno", "S3", "billtype", save("bos_billtype", "name", "Sale out"), "matmodel", "M8-2",
            "storageorgunit", save("bos_org", "name", "Inv"), "warehouse", save("bd_warehouse", "name", "W1")};
        for (int i = 0; i < (detail ? values.length : 24); i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
        ReportShowParameter show = new ReportShowParameter();
        show.setQueryParam(new ReportQueryParam());
        for (int i = 1; i <= 2; i++) {
            FilterItemInfo item = new FilterItemInfo();
            item.setPropName(i == 1 ? "startperiod" : "endperiod");
            item.setValue(periods[i]);
            show.getQueryParam().getFilter().getFilterItems().add(item);
        }
        DynamicObjectCollection rows = new DynamicObjectCollection();
        rows.add(row);
        new ReportView(show).getReportList().getReportModel().setRowData(rows);
        MainDataSource main = new MainDataSource("main", show.getPageId());
        plugin.beforeLoadData(new BeforeLoadDataEvent(main));
        AfterLoadDataEvent loaded = new AfterLoadDataEvent(main, Arrays.asList(new DataRowSet(), new DataRowSet()));
        plugin.afterLoadData(loaded);
        List<String> printed = new ArrayList<>();
        printed.add(String.valueOf(loaded.getDataRowSets().size()));
        for (String dsName : new String[]{"printhead", "entry"}) {
            CustomDataLoadEvent custom = new CustomDataLoadEvent(new CustomDataSource(dsName, show.getPageId(), Arrays.asList(FIELDS)));
            plugin.loadCustomData(custom);
            custom.getCustomDataRows().forEach(printRow -> printed.add(printRow.getFields().toString()));
        }
        return printed;
    }

    public static DynamicObject save(String entity, Object... keyValues) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            record.set((String) keyValues[i], keyValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{record});
        return record;
    }

    /** Each row as "v1 v2 ...", the given columns in order; numbers without trailing zeros, periods by name. */
    public static List<String> rows(DataSet data, String... cols) {
        List<String> rows = new ArrayList<>();
        for (Row row : data) {
            List<String> values = new ArrayList<>();
            for (String col : cols) {
                Object value = row.get(col);
                if (col.equals("period")) {
                    value = value == null ? null : periodName((Long) value);
                } else if (value instanceof BigDecimal) {
                    value = ((BigDecimal) value).stripTrailingZeros().toPlainString();
                }
                values.add(String.valueOf(value));
            }
            rows.add(values.stream().collect(Collectors.joining(" ")));
        }
        return rows;
    }

    private static String periodName(long id) {
        for (DynamicObject period : periods) {
            if (period.getLong("id") == id) {
                return period.getString("name");
            }
        }
        return String.valueOf(id);
    }

    private EstimateRecords() {
    }
}
