/*
 * Saves a root cost record entry 10 and two child entries, 11 and 12, all with ancestor entry 10,
 * and mirrors each one into t_cal_calcostrecordentry and t_cal_costrecord_detail. It then runs
 * updateChildBillCost for root 10. The test checks that each child's entry and detail rows are
 * recosted from the root's unit cost at the currency's amount precision.
 */
package kd.fi.cal.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.impl.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.enums.CostSrcEnum;

public class ChildBillCostUpdateHelperTest {

    private static final DBRoute ROUTE = DBRoute.of("cal");

    @BeforeEach
    public void setUp() {
        // EntityStore.clear does not touch the raw tables, so they are emptied directly.
        EntityStore.clear();
        DB.execute(ROUTE, "delete from t_cal_calcostrecordentry");
        DB.execute(ROUTE, "delete from t_cal_costrecord_detail");
    }

    /**
     * Every entry has material 55 and ancestor 10, so the root is its own ancestor. Its detail row
     * has id entryId + 100 and cost subelement 901.
     */
    private static void record(DynamicObject costAccount, DynamicObject currency, String writeOffStatus, long writeOffPeriod,
                               long entryId, String qty, String actualCost, String unitActualCost) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("cal_costrecord");
        record.set("costaccount", costAccount);
        record.set("localcurrency", currency);
        record.set("writeoffstatus", writeOffStatus);
        record.set("writeoffperiod", writeOffPeriod);
        record.set("writeoffendperiod", 0L);
        DynamicObject entry = record.getDynamicObjectCollection("entry").addNew();
        entry.set("id", entryId);
        entry.set("ancestorentryid", 10L);
        entry.set("material", 55L);
        entry.set("baseqty", new BigDecimal(qty));
        entry.set("actualcost", new BigDecimal(actualCost));
        entry.set("unitactualcost", new BigDecimal(unitActualCost));
        SaveServiceHelper.save(new DynamicObject[]{record});
        DB.update(ROUTE, "insert into t_cal_calcostrecordentry (fentryid, fbaseqty, factualcost) values (?, ?, ?)",
                new Object[]{entryId, new BigDecimal(qty), new BigDecimal(actualCost)});
        DB.update(ROUTE, "insert into t_cal_costrecord_detail (fid, fentryid, fcostsubelementid, fbaseqty, factualcost) values (?, ?, ?, ?, ?)",
                new Object[]{entryId + 100, entryId, 901L, new BigDecimal(qty), new BigDecimal(actualCost)});
    }

    /**
     * Gives the first column of the first row, or null when no row matches the entry.
     */
    private static BigDecimal value(String sql, long entryId) {
        return DB.query(ROUTE, sql, new Object[]{entryId}, rs -> rs.next() ? rs.getBigDecimal(1) : null);
    }

    @Test
    public void updatesChildEntriesAndDetailsFromTheRoot() {
        DynamicObject costAccount = BusinessDataServiceHelper.newDynamicObject("cal_bd_costaccount");
        // Cost type 7 and material 55 form the key "7|55" passed to the helper below. Amount
        // precision 2 sets the rounding of amounts.
        costAccount.set("costtype", 7L);
        DynamicObject currency = BusinessDataServiceHelper.newDynamicObject("bd_currency");
        currency.set("amtprecision", 2);
        SaveServiceHelper.save(new DynamicObject[]{costAccount, currency});
        // The root has qty 30, actual cost 100 and unit cost 3.3333333333. The children start with
        // costs 5 and 0.
        record(costAccount, currency, "", 0L, 10L, "30", "100", "3.3333333333");
        record(costAccount, currency, "A", 1L, 11L, "10", "5", "0.5");
        record(costAccount, currency, "B", 2L, 12L, "20", "0", "0");

        // EXPBILL's value is the cost source passed for this update.
        new ChildBillCostUpdateHelper(Collections.singletonMap("7|55", new Long[]{901L}), new Long[]{900L}, true)
                .updateChildBillCost(Collections.singleton(10L), CostSrcEnum.EXPBILL.getValue());

        String entrySql = "select %s from t_cal_calcostrecordentry where fentryid = ?";
        for (long entryId : Arrays.asList(11L, 12L)) {
            // 10 × 3.3333333333 rounds to 33.33, and 20 × 3.3333333333 rounds to 66.67 at two
            // places. The same amount is expected in factualcost and fmaterialcost.
            String actual = entryId == 11L ? "33.33" : "66.67";
            // The detail unit cost is the rounded amount over qty: 33.33 / 10 = 3.333 and 66.67 /
            // 20 = 3.3335. The entry instead keeps the root's unencoded unit cost.
            String detailUnitActual = entryId == 11L ? "3.333" : "3.3335";
            assertEquals(0, new BigDecimal(actual).compareTo(value(String.format(entrySql, "factualcost"), entryId)));
            assertEquals(0, new BigDecimal(actual).compareTo(value(String.format(entrySql, "fmaterialcost"), entryId)));
            assertEquals(0, new BigDecimal("3.3333333333").compareTo(value(String.format(entrySql, "funitactualcost"), entryId)));
            // The cost source column of each updated child entry becomes "C".
            assertEquals("C", DB.query(ROUTE, String.format(entrySql, "fcostsrc"), new Object[]{entryId},
                    rs -> rs.next() ? rs.getString(1) : null));
            // The whole amount goes to the detail row of subelement 901, the one mapped for
            // "7|55".
            assertEquals(0, new BigDecimal(actual).compareTo(value(
                    "select factualcost from t_cal_costrecord_detail where fentryid = ? and fcostsubelementid = 901", entryId)));
            assertEquals(0, new BigDecimal(detailUnitActual).compareTo(value(
                    "select funitactualcost from t_cal_costrecord_detail where fentryid = ?", entryId)));
        }
    }
}
