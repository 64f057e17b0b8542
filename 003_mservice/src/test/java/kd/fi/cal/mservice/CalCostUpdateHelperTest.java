/*
 * Tests CalCostUpdateHelper.updateCost, which takes a cost type and a set of price-change maps. It
 * writes audited cal_costupdateapplybill bills whose entries hold each matching balance's old
 * cost, new cost and difference. setUp links cost type 7 to the org's cost book over a wide date
 * range and gives the policy a currency of amount precision 2. It also sets the org's
 * maxnumberentries to 100 so that one bill holds every entry unless a test lowers it.
 */
package kd.fi.cal.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

class CalCostUpdateHelperTest {
    /**
     * Cost type handed to the helper and stored on the cost-type-org link so the two match.
     */
    private static final long COST_TYPE = 7L;

    private DynamicObject calOrg;
    private DynamicObject costAccount;
    private DynamicObject policy;
    private DynamicObject invType;

    @BeforeEach
    void setUp() {
        EntityStore.clear();
        Records.dbParams("new_period_bal", "true");
        calOrg = save("bos_org", "name", "org");
        costAccount = save("cal_bd_costaccount", "name", "book");
        policy = save("cal_bd_calpolicy", "currency", save("bd_currency", "amtprecision", 2));
        invType = save("bd_invtype", "isforwardamount", true);
        // The entry limit per bill; 100 is enough for one bill in the first test, and the second
        // test lowers it to 1.
        SystemParamServiceHelper.setAppParameter("/KIUHEXROK3D", calOrg.getLong("id"), "maxnumberentries", 100);
        DynamicObject typeOrg = BusinessDataServiceHelper.newDynamicObject("cal_bd_costtypeorg");
        typeOrg.set("costtype", COST_TYPE);
        typeOrg.set("costaccount", costAccount);
        typeOrg.set("calorg", calOrg);
        // The link is tied to no storage org.
        typeOrg.set("storageorgunit", null);
        typeOrg.set("bizstatus", "1");
        // Effective from the epoch to a far-future date, so the link covers the current date.
        typeOrg.set("effectdate", new Date(0L));
        typeOrg.set("invaliddate", new Date(Long.MAX_VALUE / 2));
        SaveServiceHelper.save(new DynamicObject[]{typeOrg});
    }

    @Test
    void savesAndAuditsOneBillWithTheCostDifferenceOfEachChangedBalance() {
        // Two type-"D" balances are saved for different materials, plus a type-"A" balance of 502
        // with quantity 9 that yields no entry.
        bal(501L, "3", "D");
        bal(502L, "4", "D");
        bal(502L, "9", "A");
        Set<Map<String, Object>> maps = new LinkedHashSet<>();
        maps.add(change(501L, "10", "12"));
        maps.add(change(502L, "5", "6"));

        // A result of "1" is expected once the bill is saved and audited.
        Map<String, Object> result = new CalCostUpdateHelper(COST_TYPE, maps).updateCost();

        assertEquals("1", result.get("result"));
        List<DynamicObject> bills = EntityStore.records("cal_costupdateapplybill");
        assertEquals(1, bills.size());
        assertEquals("C", bills.get(0).getString("billstatus"));
        List<String> entries = new ArrayList<>();
        for (DynamicObject e : bills.get(0).getDynamicObjectCollection("entryentity")) {
            entries.add(e.getInt("seq") + ":" + e.get("material") + ":" + e.getBigDecimal("cost") + ">"
                    + e.getBigDecimal("newcost") + "=" + e.getBigDecimal("costdiff"));
        }
        // 3 x 10 = 30 becomes 3 x 12 = 36, a difference of 6; 4 x 5 = 20 becomes 4 x 6 = 24, a
        // difference of 4; results use 2 decimals.
        assertEquals(java.util.Arrays.asList("1:501:30.00>36.00=6.00", "2:502:20.00>24.00=4.00"), entries);
    }

    @Test
    void startsANewBillWithItsOwnNumberingWhenABillIsFull() {
        // A limit of one entry per bill forces the two balances onto separate bills.
        SystemParamServiceHelper.setAppParameter("/KIUHEXROK3D", calOrg.getLong("id"), "maxnumberentries", 1);
        bal(501L, "3", "D");
        bal(501L, "4", "D");
        Set<Map<String, Object>> maps = new LinkedHashSet<>();
        maps.add(change(501L, "10", "12"));

        new CalCostUpdateHelper(COST_TYPE, maps).updateCost();

        List<String> entries = new ArrayList<>();
        for (DynamicObject bill : EntityStore.records("cal_costupdateapplybill")) {
            for (DynamicObject e : bill.getDynamicObjectCollection("entryentity")) {
                entries.add(e.getInt("seq") + ":" + e.getBigDecimal("costdiff"));
            }
        }
        assertEquals(2, entries.size());
        // Diffs 3 x 2 = 6 and 4 x 2 = 8 each have seq 1, since numbering restarts per bill;
        // containsAll leaves the bills' order unchecked.
        assertTrue(entries.containsAll(java.util.Arrays.asList("1:6.00", "1:8.00")), entries.toString());
    }

    /**
     * The ownertype "bos_org" matches the one stored on the balances by bal.
     */
    private static Map<String, Object> change(long material, String oldPrice, String newPrice) {
        Map<String, Object> map = new HashMap<>();
        map.put("materialid", material);
        map.put("ownertype", "bos_org");
        map.put("oldprice", new BigDecimal(oldPrice));
        map.put("newprice", new BigDecimal(newPrice));
        return map;
    }

    /**
     * A current balance (endperiod 999999) with zero standard cost on the fixture's book, org,
     * policy and inventory type.
     */
    private void bal(long material, String qty, String accountType) {
        DynamicObject bal = BusinessDataServiceHelper.newDynamicObject("cal_bal");
        bal.set("costaccount", costAccount);
        bal.set("calorg", calOrg);
        bal.set("calpolicy", policy);
        bal.set("invtype", invType);
        bal.set("material", material);
        bal.set("accounttype", accountType);
        bal.set("ownertype", "bos_org");
        bal.set("endperiod", 999999);
        bal.set("baseqty_bal", new BigDecimal(qty));
        bal.set("standardcost_bal", BigDecimal.ZERO);
        SaveServiceHelper.save(new DynamicObject[]{bal});
    }

    /**
     * Local one-field helper that saves at once.
     */
    private static DynamicObject save(String entity, String field, Object value) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        o.set(field, value);
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }
}
