package kd.fi.cal.report.newreport.stockagelrpt;

import static kd.fi.cal.report.newreport.StockReportRuns.dec;
import static kd.fi.cal.report.newreport.StockReportRuns.meta;
import static kd.fi.cal.report.newreport.StockReportRuns.read;
import static kd.fi.cal.report.newreport.StockReportRuns.rows;
import static kd.fi.cal.report.newreport.StockReportRuns.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.impl.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bplat.scmc.report.conf.ReportConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.fi.cal.report.newreport.StockReportRuns;
import kd.fi.cal.report.newreport.stockagelrpt.dataxtransform.AddSumClassGroupFieldDataxTransform;
import kd.fi.cal.report.newreport.stockagelrpt.dataxtransform.CalBalPerPeriodEndFieldDataxTransform;
import kd.fi.cal.report.newreport.stockagelrpt.dataxtransform.CostRecordFieldUnionDataxTransform;
import kd.fi.cal.report.newreport.stockagelrpt.dataxtransform.CostcostdiffBillFieldUnionDataxTransform;
import kd.fi.cal.report.newreport.stockagelrpt.dataxtransform.UpdateUnionFlagDataxTransform;

class StockAgeReportTest {

    private static final String COLS = "costaccount:L,calorg:L,material:L,storageorg:L,materialnumber:S,calrange:L,accounttype:S,"
            + "biztypestr:S,createtype:S,adjustamt,baseqty,actualqty,standardbaseqty,standardcost,standardamount,actualamount,"
            + "periodendqty,periodendstandardcost,periodendcostdiff,periodendactualcost,unionflag:I,datatype:S,currency:L,amtprecision:I";

    private static final String SHOWN = "datatype,materialnumber,baseqty,standardbaseqty,standardamount,actualqty,actualamount,unionflag,currency,amtprecision";

    @BeforeEach
    void clear() {
        EntityStore.clear();
    }

    @Test
    void signsMovementsPricesStandardCostsAndAddsTotalRows() {
        DynamicObject org = save("bos_org", "id", 9L);
        DynamicObject costType = save("cad_costtype", "id", 20L);
        DynamicObject material = save("bd_material", "id", 3L);
        save("cal_bd_costaccount", "id", 2L, "enable", "1", "calpolicy", save("cal_bd_calpolicy", "multifactoryaccount", true));
        save("cal_bd_costtypeorg", "costaccount", 2L, "calorg", 1L, "bizstatus", "1", "effectdate", Date.valueOf("2024-01-01"),
                "invaliddate", Date.valueOf("2025-01-01"), "storageorgunit", org, "costtype", costType);
        // Of two standard costs the one that took effect last counts, with its elements summed.
        matCost(costType, material, "2023-06-01", "10");
        matCost(costType, material, "2024-01-01", "8", "4");
        StockAgeReportBplatParam param = new StockAgeReportBplatParam();
        param.getContainDiffermap().put(1L, true);
        param.getCostAccountCurrencyMap().put(2L, 7L);
        param.getCurrencyAmtprecisionMap().put(7L, 2);
        param.setLocalcurrency(save("bd_currency", "id", 7L));
        param.setAmountPrecision(2);
        param.setCostaccountIdSet(Collections.singleton(2L));
        param.setCalOrgIdSet(Collections.singleton(1L));
        param.setEndDate(Date.valueOf("2024-03-31"));
        ReportDataCtx ctx = new ReportDataCtx(new ReportConf(), new ReportQueryParam());

        DataSetX records = new CostRecordFieldUnionDataxTransform(param, ctx).doTransform(input(ctx, COLS + ",calbilltype:S",
                row(3L, "M3", "D", "IN", "baseqty", "5"), row(3L, "M3", "D", "OUT", "baseqty", "2", "standardcost", "24"),
                row(4L, "M4", "A", "IN", "baseqty", "1", "actualamount", "9.5"), row(4L, "M4", "A", "IN")));
        DataSetX diffs = new CostcostdiffBillFieldUnionDataxTransform(param).doTransform(input(ctx, COLS,
                row(3L, "M3", "D", null, "biztypestr", "A", "createtype", "C2", "adjustamt", "7.5")));
        DataSetX balances = new UpdateUnionFlagDataxTransform(1).doTransform(new CalBalPerPeriodEndFieldDataxTransform(param, ctx)
                .doTransform(input(ctx, COLS, row(3L, "M3", "D", null, "periodendqty", "10", "periodendstandardcost", "100",
                        "periodendcostdiff", "5"))));
        String[] united = (SHOWN + ",costaccount,calorg,calrange").split(",");
        DataSetX union = records.select(united).union(diffs.select(united)).union(balances.select(united));

        // Issues count negative; a standard-cost row without standard amount is priced at 12 from the cost info;
        // the balance's end stock enters at standard cost plus difference.
        assertEquals(Arrays.asList(
                "cal_costrecord_subentity M3 5 5 60 0 0 1 7 2",
                "cal_costrecord_subentity M3 -2 -2 -24 0 0 1 7 2",
                "cal_costrecord_subentity M4 1 0 0 1 9.5 1 7 2",
                "cal_stdcostdiffbill M3 0 0 7.5 0 0 1 7 2",
                "cal_bal M3 10 10 105 0 0 1 7 2"), rows(read(ctx.getCurrentJob(), union), SHOWN));
        assertEquals(Arrays.asList("0 M3 5 5 0", "0 M3 -2 -2 0", "0 M3 0 0 0", "0 M3 10 10 0", "0 M4 1 0 1", "1 合计 14 13 1"),
                rows(read(ctx.getCurrentJob(), new AddSumClassGroupFieldDataxTransform(param).doTransform(union)),
                        "linetype,materialnumber,baseqty,standardbaseqty,actualqty"));
    }

    private static void matCost(DynamicObject costType, DynamicObject material, String effectdate, String... standardcosts) {
        DynamicObject info = BusinessDataServiceHelper.newDynamicObject("cad_matcostinfo");
        for (Object[] kv : new Object[][]{{"enable", "1"}, {"status", "C"}, {"keycol", "1"}, {"costtype", costType},
                {"material", material}, {"effectdate", Date.valueOf(effectdate)}, {"expdate", Date.valueOf("2099-12-31")}}) {
            info.set((String) kv[0], kv[1]);
        }
        for (String standardcost : standardcosts) {
            DynamicObject entry = info.getDynamicObjectCollection("entryentity").addNew();
            entry.set("standardcost", dec(standardcost));
            entry.set("element", 0L);
            entry.set("subelement", 0L);
        }
        SaveServiceHelper.save(new DynamicObject[]{info});
    }

    /** A block row of cost account 2, cal org 1 and storage org 9: the material, its number, account type, calbilltype, decimals. */
    private static Object[] row(Long material, String number, String accounttype, String calbilltype, String... decimals) {
        Object[] values = {"costaccount", 2L, "calorg", 1L, "storageorg", 9L, "material", material, "materialnumber", number,
                "accounttype", accounttype, "calbilltype", calbilltype};
        List<Object> all = new ArrayList<>(Arrays.asList(values));
        for (int i = 0; i < decimals.length; i += 2) {
            all.add(decimals[i]);
            all.add(decimals[i + 1].matches("[-0-9.]+") ? dec(decimals[i + 1]) : decimals[i + 1]);
        }
        return all.toArray();
    }

    /** The rows (name, value, ...) under the columns; unnamed decimals are 0, other unnamed values null. */
    private static DataSetX input(ReportDataCtx ctx, String cols, Object[]... rows) {
        RowMeta meta = meta(cols);
        List<Object[]> data = new ArrayList<>();
        for (Object[] row : rows) {
            Object[] values = new Object[meta.getFieldCount()];
            for (int i = 0; i < values.length; i++) {
                values[i] = DataType.BigDecimalType.equals(meta.getDataType(i)) ? BigDecimal.ZERO : null;
            }
            for (int i = 0; i < row.length; i += 2) {
                int index = meta.getFieldIndex((String) row[i], false);
                if (index >= 0) {
                    values[index] = row[i + 1];
                }
            }
            data.add(values);
        }
        return StockReportRuns.input(ctx.getCurrentJob(), meta, data);
    }
}
