/*
 * Checks that the price scheme list shows its sub-element columns only when a cal database
 * parameter holds "true". Each test starts with that parameter row deleted, so the first open sees
 * it absent and the column is hidden. The row is then inserted straight into t_cal_dbparam, and a
 * fresh list view is opened, because visibility is expected to be decided when the list opens.
 */
package kd.fi.cal.formplugin.setting.costprice;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.impl.EntityStore;
import kd.fi.cal.common.constant.CalDbParamConstant;

class CostPriceSchemeListPluginTest {
    private static final DBRoute CAL = DBRoute.of("cal");

    @BeforeEach
    void clean() {
        EntityStore.clear();
        // Deleting the parameter row makes the hidden-by-default case independent of anything an
        // earlier test wrote.
        DB.update(CAL, "delete from t_cal_dbparam where fkey = ?", new Object[]{CalDbParamConstant.COST_SHCEME_SHOW_SUBLEMENT});
    }

    @Test
    void subElementColumnsFollowTheParameter() {
        assertFalse(open().isVisible("mulsubelement.number"));
        DB.executeBatch(CAL, "insert into t_cal_dbparam (fkey, fvalue) values (?, ?)",
                Collections.singletonList(new Object[] { CalDbParamConstant.COST_SHCEME_SHOW_SUBLEMENT, "true" }));
        ListView view = open();
        assertTrue(view.isVisible("mulsubelement.number") && view.isVisible("srcprice") && view.isVisible("destdisplay"));
    }

    private static ListView open() {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("cal_pricescheme");
        return (ListView) new ListView(p, new CostPriceSchemeListPlugin()).open();
    }
}
