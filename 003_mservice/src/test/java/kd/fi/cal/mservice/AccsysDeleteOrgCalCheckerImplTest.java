/*
 * Tests that deleting an org from an accounting system is refused only while a cost account of
 * that system uses the org. Two books are set up: system 1 with org 10 named "book A", and system
 * 2 with org 20 named "book B".
 */
package kd.fi.cal.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class AccsysDeleteOrgCalCheckerImplTest {

    @BeforeEach
    void clean() {
        EntityStore.clear();
        book(1L, 10L, "book A");
        book(2L, 20L, "book B");
    }

    @Test
    void refusesDeletingAnOrgOfTheSystemWithCostAccountsAndAllowsOthers() {
        AccsysDeleteOrgCalCheckerImpl checker = new AccsysDeleteOrgCalCheckerImpl();
        String refused = checker.checkOrgDelete(1L, 10L);
        // The message names the blocking book in Chinese quotes and says the org may not be
        // deleted.
        assertTrue(refused.contains("“book A”") && refused.contains("不允许删除该组织"), refused);
        // Org 20 has a book only in system 2, so deleting it from system 1 is allowed.
        assertEquals("", checker.checkOrgDelete(1L, 20L));
        // System 2 has no book for org 10, so deleting org 10 from it is allowed.
        assertEquals("", checker.checkOrgDelete(2L, 10L));
    }

    private static void book(long calSystem, long calOrg, String name) {
        DynamicObject book = BusinessDataServiceHelper.newDynamicObject("cal_bd_costaccount");
        book.set("calsystem", calSystem);
        book.set("calorg", calOrg);
        book.set("name", name);
        SaveServiceHelper.save(new DynamicObject[]{book});
    }
}
