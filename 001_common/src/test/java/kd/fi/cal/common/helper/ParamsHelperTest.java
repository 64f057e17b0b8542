/*
 * Checks three ParamsHelper lookups against saved policies, cost accounts and cost-type-org
 * records of cal org 9. The lookups are whether the org calculates by cost element, the
 * multi-factory flag of each cost account, and the cost-type keys of each org. A disabled account
 * and an inactive record sit beside active ones to show which records are left out.
 */
package kd.fi.cal.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ParamsHelperTest {

    @BeforeEach
    void clear() {
        EntityStore.clear();
    }

    @Test
    void readsPolicyFlagsOfAccountsAndCostTypesOfOrgs() {
        DynamicObject plain = save("cal_bd_calpolicy", 81L, "calbycostelement", false, "multifactoryaccount", false);
        DynamicObject byElement = save("cal_bd_calpolicy", 82L, "calbycostelement", true, "multifactoryaccount", true);
        DynamicObject calOrg = save("bos_org", 9L);
        DynamicObject first = save("cal_bd_costaccount", 1L, "calorg", calOrg, "calpolicy", plain, "enable", "1",
                "ismainaccount", false);
        DynamicObject main = save("cal_bd_costaccount", 2L, "calorg", calOrg, "calpolicy", byElement, "enable", "1",
                "ismainaccount", true);
        save("cal_bd_costaccount", 3L, "calorg", calOrg, "calpolicy", byElement, "enable", "0", "ismainaccount", false);
        save("cal_bd_costtypeorg", 31L, "costaccount", first, "calorg", calOrg, "storageorgunit", save("bos_org", 10L),
                "bizstatus", "1");
        save("cal_bd_costtypeorg", 32L, "costaccount", main, "calorg", calOrg, "bizstatus", "1");
        save("cal_bd_costtypeorg", 33L, "costaccount", main, "calorg", save("bos_org", 11L), "bizstatus", "1");
        save("cal_bd_costtypeorg", 34L, "costaccount", first, "calorg", calOrg, "bizstatus", "0");

        // Org 9 has accounts on both policies; the result true matches its enabled main account 2.
        assertTrue(ParamsHelper.getCalByCostElement(9L));
        Map<Long, Boolean> multifactory = new HashMap<>();
        multifactory.put(1L, false);
        multifactory.put(2L, true);
        // Account 3, saved with enable "0", gets no entry in the map.
        assertEquals(multifactory, ParamsHelper.getIsMultifactoryByCostAccount(new HashSet<>(Arrays.asList(1L, 2L, 3L))));
        // Keys read account id @ org id: record 31 uses its storage org 10, while record 32 has
        // none and falls back to cal org 9. Record 33 belongs to org 11 and record 34 has
        // bizstatus 0, so neither appears.
        assertEquals(new HashSet<>(Arrays.asList("1@10", "2@9")),
                ParamsHelper.getCostTypeByOrg(Collections.singleton(9L)).keySet());
    }

    /**
     * Saves a record with the given id and sets the remaining arguments as alternating field name
     * and value pairs; an odd count fails on the missing value.
     */
    private static DynamicObject save(String entity, Long id, Object... values) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(entity);
        record.set("id", id);
        for (int i = 0; i < values.length; i += 2) {
            record.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{record});
        return record;
    }
}
