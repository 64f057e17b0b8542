/*
 * Checks the dimension field sets that CalBalanceModelHelper reports under the old and the new
 * balance model. The model is switched by inserting the new_period_bal row into t_cal_dbparam
 * between calls.
 */
package kd.fi.cal.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

class CalBalanceModelHelperTest {
    private static final DBRoute ROUTE = DBRoute.of("cal");

    /**
     * Running before and after each test keeps every test starting and ending without the
     * parameter row.
     */
    @BeforeEach
    @AfterEach
    void clear() {
        DB.update(ROUTE, "delete from t_cal_dbparam where fkey = ?", new Object[]{"new_period_bal"});
    }

    @Test
    void dimensionFieldsComeFromTheBalanceModelInUse() {
        // old balance: cal_balancemodel (main resource); no standard-cost model, so its fixed list without tracknumber
        assertEquals(set("material", "lot", "supplier"), CalBalanceModelHelper.getDimField());
        // Of the old model's dimensions, only supplier is an extra dimension.
        assertEquals(set("supplier"), CalBalanceModelHelper.getExDimField());
        // The full set is the dimension set plus costaccount.
        assertEquals(set("material", "lot", "supplier", "costaccount"), CalBalanceModelHelper.getAllDimField());
        // Fourteen fields, with costaccount and without tracknumber.
        assertEquals(set("storageorgunit", "lot", "owner", "invtype", "material", "ownertype", "project", "assist",
                "location", "invstatus", "warehouse", "mversion", "configuredcode", "costaccount"),
                CalBalanceModelHelper.getAllStdDimField());

        // The insert takes effect on the next call in the same run, so the model choice is read
        // again for each call, not cached.
        DB.update(ROUTE, "insert into t_cal_dbparam (fkey, fvalue) values (?, ?)", new Object[]{"new_period_bal", "true"});
        // The new balance adds tracknumber to the fourteen fields and drops costaccount.
        Set<String> calBalDims = set("storageorgunit", "lot", "owner", "invtype", "material", "ownertype", "project",
                "assist", "location", "invstatus", "warehouse", "mversion", "configuredcode", "tracknumber");
        assertEquals(calBalDims, CalBalanceModelHelper.getDimField());
        // getBalanceDimField keeps the old model's list plus costaccount, even with the new
        // balance on.
        assertEquals(set("material", "lot", "supplier", "costaccount"), CalBalanceModelHelper.getBalanceDimField());
        // The list is the new dimensions plus costaccount, sorted by name: fifteen entries.
        assertEquals("assist,configuredcode,costaccount,invstatus,invtype,location,lot,material,mversion,owner,ownertype,"
                + "project,storageorgunit,tracknumber,warehouse", String.join(",", CalBalanceModelHelper.getDimFieldList(false)));
        // The group select list inserts the constant columns "0 as costelement" and "0 as
        // costsubelement" at their sorted places among the dimension names.
        assertEquals("assist,configuredcode,costaccount,0 as costelement,0 as costsubelement,invstatus,invtype,location,"
                + "lot,material,mversion,owner,ownertype,project,storageorgunit,tracknumber,warehouse",
                CalBalanceModelHelper.getDimFields4Group());
    }

    private static Set<String> set(String... names) {
        return new HashSet<>(Arrays.asList(names));
    }
}
