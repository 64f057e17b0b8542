/*
 * Checks that clearing the cal function of an org is refused while the org has a cost account,
 * with the book's name quoted in the refusal text, and that an org with no cost account gets an
 * empty string.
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

class CalOrgBizCheckerImplTest {

    @BeforeEach
    void clean() {
        EntityStore.clear();
        // The only cost account saved belongs to org 20, so org 30 has none and must not be
        // refused.
        book(20L, "book B");
    }

    @Test
    void refusesClearingTheCalFunctionOfAnOrgWithCostAccountsAndAllowsOthers() {
        CalOrgBizCheckerImpl checker = new CalOrgBizCheckerImpl();
        String refused = checker.checkBizClear(20L);
        assertTrue(refused.contains("“book B”") && refused.contains("无法取消核算职能"), refused);
        assertEquals("", checker.checkBizClear(30L));
    }

    private static void book(long calOrg, String name) {
        DynamicObject book = BusinessDataServiceHelper.newDynamicObject("cal_bd_costaccount");
        book.set("calorg", calOrg);
        book.set("name", name);
        SaveServiceHelper.save(new DynamicObject[]{book});
    }
}
