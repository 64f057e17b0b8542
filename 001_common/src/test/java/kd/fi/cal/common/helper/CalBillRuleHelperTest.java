/*
 * Saves a purchase-in bill and three bill rules: an enabled in-rule with a billno filter, an
 * enabled out-rule, and a disabled in-rule. It then runs loadAllRules. The test checks that
 * enabled rules are grouped by source bill number into in and out maps, that field maps are
 * qualified with the source entry, and that the filter JSON becomes a readable condition.
 */
package kd.fi.cal.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.model.CalBillRule;

class CalBillRuleHelperTest {

    @BeforeEach
    void clean() {
        EntityStore.clear();
    }

    @Test
    void loadAllRulesReadsEnabledRulesIntoInAndOutMaps() {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("im_purinbill");
        bill.set("billno", "P1");
        // The qty field lives on the billentry entry, which is why its mapping below gains that
        // prefix.
        bill.getDynamicObjectCollection("billentry").addNew().set("qty", BigDecimal.ONE);
        save(bill);
        // One filterRow compares billno with "=" against the single value P1.
        String billnoIsP1 = "{\"filterRow\":[{\"fieldName\":\"billno\",\"compareType\":\"=\",\"value\":[\"P1\"],\"logic\":\"and\"}]}";
        save(rule("1", "cal_incalbill", "im_purinbill", billnoIsP1, "baseqty", "qty"));
        save(rule("1", "cal_outcalbill", "im_saloutbill", null, "baseqty", "qty"));
        // This rule's enable is "0", so im_otherinbill must not show up in the in map.
        save(rule("0", "cal_incalbill", "im_otherinbill", null, "baseqty", "qty"));

        // The maps are filled by loadAllRules, so it has to run before any getter.
        CalBillRuleHelper helper = new CalBillRuleHelper();
        helper.loadAllRules();

        assertEquals(Collections.singleton("im_purinbill"), helper.getInCalBillRuleMap().keySet());
        List<CalBillRule> in = helper.getInCalBillRuleMap().get("im_purinbill");
        assertEquals(1, in.size());
        // Source field qty resolves to billentry.qty, the entry that holds it on im_purinbill.
        assertEquals(Collections.singletonMap("baseqty", "billentry.qty"), in.get(0).getCalBizFieldMap());
        // The stored filter comes back as the condition text billno = 'P1'.
        assertEquals("billno = 'P1'", in.get(0).getBillFilters().get(0).toString());
        // Only the out map's key is checked; that rule has no filter.
        assertEquals(Collections.singleton("im_saloutbill"), helper.getOutCalBillRuleMap().keySet());
    }

    /**
     * Builds, without saving, a rule with one calfield-to-sourcefield mapping row. calbill and
     * sourcebill refer to entity objects found by number.
     */
    private static DynamicObject rule(String enable, String calBill, String sourceBill, String filter,
                                      String calField, String sourceField) {
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("cal_calbillrule");
        rule.set("enable", enable);
        rule.set("calbill", entityObject(calBill));
        rule.set("sourcebill", entityObject(sourceBill));
        rule.set("filter_tag", filter);
        DynamicObject map = rule.getDynamicObjectCollection("fieldmap").addNew();
        map.set("calfield", calField);
        map.set("sourcefield", sourceField);
        return rule;
    }

    /**
     * Saves a bos_entityobject carrying only a number, so rules can point at entities such as
     * im_purinbill.
     */
    private static DynamicObject entityObject(String number) {
        DynamicObject entity = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
        entity.set("number", number);
        return save(entity);
    }

    private static DynamicObject save(DynamicObject o) {
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }
}
