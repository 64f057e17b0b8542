/*
 * Checks that CalDiffGroupBillHelper follows the isgroupdiffbill parameter. With the parameter
 * missing, deleteGroupDiffBill deletes nothing. Once it is "true", group bills 1 and 2 are deleted
 * and the standard cost diff entries linked to them lose their group bill id and number.
 * getHasVoucherDiffBill picks the diff bills that own a group bill flagged as a voucher.
 */
package kd.fi.cal.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.impl.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class CalDiffGroupBillHelperTest {
    private static final DBRoute ROUTE = DBRoute.of("cal");

    @BeforeEach
    @AfterEach
    void clear() {
        // All three stores are cleared both before and after the test so no row survives into
        // other tests.
        EntityStore.clear();
        DB.update(ROUTE, "delete from t_cal_dbparam where fkey = ?", new Object[]{"isgroupdiffbill"});
        DB.execute(ROUTE, "delete from t_cal_stdcostdiffentry");
    }

    @Test
    void deletesGroupBillsAndClearsTheirEntriesOnlyWhenEnabled() {
        // Three group bills, and only bill 1 has isvoucher set.
        for (long id = 1; id <= 3; id++) {
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cal_costdiffgroupbill");
            bill.set("id", id);
            bill.set("isvoucher", id == 1);
            SaveServiceHelper.save(new DynamicObject[]{bill});
        }
        // Entries 11, 12 and 13 point at group bills 1, 2 and 3.
        DB.executeBatch(ROUTE, "insert into t_cal_stdcostdiffentry (fentryid, fgroupdiffbillid, fgroupdiffbillnum) values (?, ?, ?)",
                Arrays.asList(new Object[]{11L, 1L, "G1"}, new Object[]{12L, 2L, "G2"}, new Object[]{13L, 3L, "G3"}));
        Set<Long> groupIds = new HashSet<>(Arrays.asList(1L, 2L));
        Set<Long> accountIds = Collections.singleton(9L);

        assertFalse(CalDiffGroupBillHelper.getIsgroupdiff());
        CalDiffGroupBillHelper.deleteGroupDiffBill(groupIds, accountIds);
        // With the parameter missing, the flag is false and all three bills remain.
        assertEquals(3, QueryServiceHelper.query("cal_costdiffgroupbill", "id", null).size());

        DB.update(ROUTE, "insert into t_cal_dbparam (fkey, fvalue) values (?, ?)", new Object[]{"isgroupdiffbill", "true"});
        assertTrue(CalDiffGroupBillHelper.getIsgroupdiff());
        Map<Long, Set<Long>> diffBillGroups = new HashMap<>();
        diffBillGroups.put(100L, new HashSet<>(Arrays.asList(2L, 1L)));
        diffBillGroups.put(101L, Collections.singleton(3L));
        // Diff bill 100 owns bills 1 and 2, and bill 1 is a voucher, so only 100 is returned. Bill
        // 3 of diff bill 101 is not a voucher.
        assertEquals(Collections.singleton(100L), CalDiffGroupBillHelper.getHasVoucherDiffBill(
                new HashSet<>(Arrays.asList(1L, 2L, 3L)), diffBillGroups));
        // Bill 1 is deleted here even though its voucher flag is set.
        CalDiffGroupBillHelper.deleteGroupDiffBill(groupIds, accountIds);

        assertEquals(3L, QueryServiceHelper.queryOne("cal_costdiffgroupbill", "id", null).getLong("id"));
        List<String> entries = DB.query(ROUTE, "select fentryid, fgroupdiffbillid, fgroupdiffbillnum from t_cal_stdcostdiffentry order by fentryid", rs -> {
            List<String> rows = new ArrayList<>();
            while (rs.next()) {
                rows.add(rs.getLong(1) + ":" + rs.getLong(2) + ":" + rs.getString(3));
            }
            return rows;
        });
        // Cleared entries hold id 0 and number " ", while entry 13, linked to the kept bill 3, is
        // unchanged.
        assertEquals(Arrays.asList("11:0: ", "12:0: ", "13:3:G3"), entries);
    }
}
