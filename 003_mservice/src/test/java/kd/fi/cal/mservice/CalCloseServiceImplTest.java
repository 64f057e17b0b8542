/*
 * Tests three lookups of CalCloseServiceImpl over a fixture of two accounting systems: per-owner
 * close and start data, accounting-org close dates and per-owner period start dates. The first
 * system links owners o1 and o2 to org A, and the second links owner o3 to org B. Each system has
 * enabled cost books, and a system-control entity gives each book a start period and, for b1 only,
 * a current period. Close-table rows exist for o1 and o2 only.
 */
package kd.fi.cal.mservice;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class CalCloseServiceImplTest {

    @BeforeEach
    void clean() {
        // This test sets no db parameters, so only stored records are cleared.
        EntityStore.clear();
    }

    @Test
    void givesCloseDatesStartDatesAndInitialisedOwners() {
        long o1 = record("bos_org", "name", "o1").getLong("id");
        long o2 = record("bos_org", "name", "o2").getLong("id");
        long o3 = record("bos_org", "name", "o3").getLong("id");
        long orgA = record("bos_org", "name", "a").getLong("id");
        long orgB = record("bos_org", "name", "b").getLong("id");
        long sysA = accountingSys(orgA, o1, o2);
        long sysB = accountingSys(orgB, o3);
        DynamicObject b1 = book(sysA, orgA, "N1");
        DynamicObject b2 = book(sysA, orgA, "N2");
        DynamicObject b3 = book(sysB, orgB, "N3");
        DynamicObject ctrl = BusinessDataServiceHelper.newDynamicObject("cal_sysctrlentity");
        ctrlRow(ctrl, b1, "2024-01-01", "2024-03-01");
        ctrlRow(ctrl, b2, "2024-02-01", null);
        ctrlRow(ctrl, b3, "2024-04-01", null);
        SaveServiceHelper.save(new DynamicObject[]{ctrl});
        close(o1, "2024-01-31");
        close(o2, "2024-03-31");
        CalCloseServiceImpl service = new CalCloseServiceImpl();

        // Only o1 has a close row, so closeDate holds o1 alone even though o3 is also asked for.
        Map<String, Map<Long, Object[]>> owners = service.getOwnerCloseDate(new HashSet<>(Arrays.asList(o1, o3)));
        assertArrayEquals(new Object[]{date("2024-01-31")}, owners.get("closeDate").get(o1));
        assertEquals(Collections.singleton(o1), owners.get("closeDate").keySet());
        // o1's entry equals b1's current period 2024-03-01; b2, also on o1's system, has only a
        // start period, 2024-02-01.
        assertArrayEquals(new Object[]{date("2024-03-01"), "N1", "book N1"}, owners.get("startDate").get(o1));
        // o3's entry equals b3's start period 2024-04-01, and b3 has no current period.
        assertArrayEquals(new Object[]{date("2024-04-01"), "N3", "book N3"}, owners.get("startDate").get(o3));
        // Among the three books, only b1 has a current period, and o1 is the only owner expected
        // in hasInit.
        assertEquals(Collections.singleton(o1), owners.get("hasInit").keySet());
        // Org A's date equals o2's 2024-03-31, the later of its owners' dates; org B is absent
        // since o3 has no close row.
        assertEquals(Collections.singletonMap(orgA, date("2024-03-31")),
                service.getAcctOrgCloseDate(new HashSet<>(Arrays.asList(orgA, orgB))));
        assertArrayEquals(new Object[]{date("2024-03-01"), "N1", "book N1"},
                service.getAcctPeriodStartDate(Collections.singleton(o1)).get(o1));
    }

    /**
     * Adds one entryentity row per owner, each pointing at the same accounting org, and returns
     * the saved system id.
     */
    private static long accountingSys(long acctOrg, long... owners) {
        DynamicObject sys = BusinessDataServiceHelper.newDynamicObject("bd_accountingsys_base");
        for (long owner : owners) {
            DynamicObject row = sys.getDynamicObjectCollection("entryentity").addNew();
            row.set("acctorg", acctOrg);
            row.set("owner", owner);
        }
        SaveServiceHelper.save(new DynamicObject[]{sys});
        return sys.getLong("id");
    }

    /**
     * Saves an enabled cost book named "book " plus its number; the name and number come back in
     * the start-date arrays.
     */
    private static DynamicObject book(long sys, long calOrg, String number) {
        DynamicObject book = record("cal_bd_costaccount", "number", number);
        book.set("name", "book " + number);
        book.set("calsystem", sys);
        book.set("calorg", calOrg);
        book.set("enable", "1");
        SaveServiceHelper.save(new DynamicObject[]{book});
        return book;
    }

    /**
     * A null current date leaves the row without a current period; each period is a fresh
     * bd_period holding only its begin date.
     */
    private static void ctrlRow(DynamicObject ctrl, DynamicObject book, String start, String current) {
        DynamicObject row = ctrl.getDynamicObjectCollection("entry").addNew();
        row.set("costaccount", book);
        row.set("startperiod", record("bd_period", "begindate", date(start)));
        row.set("currentperiod", current == null ? null : record("bd_period", "begindate", date(current)));
    }

    /**
     * Saves a leaf close row for the owner, loaded as a bos_org object.
     */
    private static void close(long owner, String closeDate) {
        DynamicObject close = record("cal_closeaccounttable", "owner", BusinessDataServiceHelper.loadSingle(owner, "bos_org"));
        close.set("closedate", date(closeDate));
        close.set("isleaf", true);
        SaveServiceHelper.save(new DynamicObject[]{close});
    }

    /**
     * Local one-field helper that saves at once, unlike Records.record.
     */
    private static DynamicObject record(String entity, String field, Object value) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        o.set(field, value);
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    /**
     * Builds local midnight, so expected dates carry no time part.
     */
    private static Date date(String day) {
        return Timestamp.valueOf(day + " 00:00:00");
    }
}
