/*
 * Runs the stock type update task directly against the in-memory store and the cal tables. Each
 * test saves a cost account linked to an accounting system, material calculation infos and bills
 * with entries, then mirrors the entry or bill ids into t_cal_calcostrecordentry,
 * t_cal_costadjustbillentry or t_cal_diffgroupbill. It then calls execute with the batch
 * parameters. The assertions read stock type ids back from those tables and the batch message from
 * the app cache, so the results are expected in the tables, not in the store records.
 */
package kd.fi.cal.formplugin.stocktype;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.cache.AppCache;
import kd.bos.orm.impl.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class StockTypeUpdateTaskTest {
    private static final DBRoute CAL = DBRoute.of("cal");

    @BeforeEach
    void clean() {
        EntityStore.clear();
        // These tables are filled by raw inserts outside the store, so they need their own
        // clearing between tests.
        DB.execute(CAL, "delete from t_cal_calcostrecordentry");
        DB.execute(CAL, "delete from t_cal_costadjustbillentry");
        DB.execute(CAL, "delete from t_cal_diffgroupbill");
    }

    @Test
    void setsStockTypeFromPublicThenOwnerThenCalOrgGroupAndCountsEachEntryOnce() {
        // Cost account 9 of calculation org 1 points at accounting system 8, whose entries pair
        // acctorg 1 with owners 1 and 2.
        save(record("cal_bd_costaccount", "id", 9L, "calorg", 1L, "calsystem", 8L));
        DynamicObject sys = record("bd_accountingsys_base", "id", 8L);
        row(sys, "entryentity", "acctorg", 1L, "owner", 1L);
        row(sys, "entryentity", "acctorg", 1L, "owner", 2L);
        save(sys);
        // Strategy 5 with createorg 0 is the public case: material 11 is expected to get group 101
        // regardless of its owner.
        save(record("bd_materialcalinfo", "status", "C", "ctrlstrategy", "5", "createorg", 0L, "masterid", 11L, "group", 101L));
        // Strategy 7 created by org 2 matches owner 2, so material 12 is expected to get group
        // 102.
        save(record("bd_materialcalinfo", "status", "C", "ctrlstrategy", "7", "createorg", 2L, "masterid", 12L, "group", 102L));
        // Material 13 has calculation info only under org 1, the calculation org. Owner 2's row
        // for it is still expected to get 103, and so is the adjust bill row.
        save(record("bd_materialcalinfo", "status", "C", "ctrlstrategy", "7", "createorg", 1L, "masterid", 13L, "group", 103L));
        DynamicObject costRecord = record("cal_costrecord", "costaccount", 9L, "calorg", 1L);
        row(costRecord, "entry", "owner", 1L, "material", 11L, "stocktype", 0L);
        row(costRecord, "entry", "owner", 2L, "material", 12L, "stocktype", 0L);
        row(costRecord, "entry", "owner", 2L, "material", 13L, "stocktype", 0L);
        // Material 14 has no calculation info and already holds stock type 5, which is expected to
        // stay unchanged.
        row(costRecord, "entry", "owner", 1L, "material", 14L, "stocktype", 5L);
        save(costRecord);
        DynamicObject adjustBill = record("cal_costadjustbill", "costaccount", 9L, "calorg", 1L);
        row(adjustBill, "entryentity", "owner", 1L, "material", 13L, "stocktype", 0L);
        save(adjustBill);
        // The save calls must run first, because these inserts copy the store-assigned entry ids
        // and the starting stock types into the raw table.
        for (DynamicObject entry : costRecord.getDynamicObjectCollection("entry")) {
            DB.update(CAL, "insert into t_cal_calcostrecordentry (fentryid, fstocktypeid) values (?, ?)",
                    new Object[]{entry.getLong("id"), entry.getLong("stocktype")});
        }
        long adjustEntryId = adjustBill.getDynamicObjectCollection("entryentity").get(0).getLong("id");
        DB.update(CAL, "insert into t_cal_costadjustbillentry (fentryid) values (?)", new Object[]{adjustEntryId});

        // nanoTime makes the cache key of this run's batch message unique.
        String pageOpTime = String.valueOf(System.nanoTime());
        Map<String, Object> params = new HashMap<>();
        params.put("BATCHSTR", "b1");
        params.put("pageOpTime", pageOpTime);
        params.put("calorg", 1L);
        params.put("costAccountId", 9L);
        // Only the entities named here are processed. Cost records are named by their sub-entity.
        params.put("entityIds", new HashSet<>(Arrays.asList("cal_costrecord_subentity", "cal_costadjustbill")));
        new StockTypeUpdateTask().execute(RequestContext.get(), params);

        Map<Long, Long> expected = new TreeMap<>();
        long[] groups = {101L, 102L, 103L, 5L};
        for (int i = 0; i < 4; i++) {
            expected.put(costRecord.getDynamicObjectCollection("entry").get(i).getLong("id"), groups[i]);
        }
        assertEquals(expected, stockTypes("t_cal_calcostrecordentry"));
        assertEquals(Collections.singletonMap(adjustEntryId, 103L), stockTypes("t_cal_costadjustbillentry"));
        // The batch message is stored in the cal app cache under pageOpTime plus "#batchmsg",
        // keyed by the batch string, and it reports 4 entries.
        assertEquals("b1-sucess-entryCount[4]", AppCache.get("cal").get(pageOpTime + "#batchmsg", Map.class).get("b1"));
    }

    @Test
    void refetchesTheDiffGroupBillsOfLaterPeriodsGivenByPeriodId() {
        save(record("cal_bd_costaccount", "id", 9L, "calorg", 1L, "calsystem", 8L));
        DynamicObject sys = record("bd_accountingsys_base", "id", 8L);
        row(sys, "entryentity", "acctorg", 1L, "owner", 1L);
        save(sys);
        save(record("bd_materialcalinfo", "status", "C", "ctrlstrategy", "5", "createorg", 0L, "masterid", 11L, "group", 101L));
        // The diff group bill belongs to period 5, which is later than the periodIdLa of 4 given
        // below.
        DynamicObject bill = record("cal_costdiffgroupbill", "costaccount", 9L, "calorg", 1L, "owner", 1L, "material", 11L,
                "stocktype", 0L, "period", 5L);
        save(bill);
        DB.update(CAL, "insert into t_cal_diffgroupbill (fid) values (?)", new Object[]{bill.getLong("id")});

        Map<String, Object> params = new HashMap<>();
        params.put("BATCHSTR", "b1");
        params.put("pageOpTime", String.valueOf(System.nanoTime()));
        params.put("calorg", 1L);
        params.put("costAccountId", 9L);
        // periodIdLa is passed as a string, and bills of later periods are expected to have their
        // stock type fetched again.
        params.put("periodIdLa", "4");
        params.put("entityIds", Collections.singleton("cal_costdiffgroupbill"));
        new StockTypeUpdateTask().execute(RequestContext.get(), params);

        // Reads the one inserted row, or gives null when the table is empty.
        assertEquals(Long.valueOf(101L), DB.query(CAL, "select fstocktypeid from t_cal_diffgroupbill", rs -> rs.next() ? rs.getLong(1) : null));
    }

    /**
     * Collects fentryid to fstocktypeid in a TreeMap, so the comparison does not depend on row
     * order.
     */
    private static Map<Long, Long> stockTypes(String table) {
        return DB.query(CAL, "select fentryid, fstocktypeid from " + table, rs -> {
            Map<Long, Long> rows = new TreeMap<>();
            while (rs.next()) {
                rows.put(rs.getLong(1), rs.getLong(2));
            }
            return rows;
        });
    }

    /**
     * Builds an unsaved record from alternating key and value arguments. An odd count throws on
     * the i + 1 index.
     */
    private static DynamicObject record(String entity, Object... keyValues) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            record.set((String) keyValues[i], keyValues[i + 1]);
        }
        return record;
    }

    /**
     * Adds one row to the named entry collection and sets its fields the same way record() does.
     */
    private static void row(DynamicObject record, String entry, Object... keyValues) {
        DynamicObject row = record.getDynamicObjectCollection(entry).addNew();
        for (int i = 0; i < keyValues.length; i += 2) {
            row.set((String) keyValues[i], keyValues[i + 1]);
        }
    }

    private static void save(DynamicObject record) {
        SaveServiceHelper.save(new DynamicObject[]{record});
    }
}
