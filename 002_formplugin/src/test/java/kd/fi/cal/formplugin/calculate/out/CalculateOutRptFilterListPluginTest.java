/*
 * Checks that CalculateOutRptFilterListPlugin replaces typed names and numbers in list filters
 * with id filters. A dividebasisvalue is typed as parts joined by "+", and each part is read by
 * number or name in the field order of the chosen divide basis. It must match stored ids joined by
 * "_". A caldimensionvalue typed as a number must match the stored id.
 */
package kd.fi.cal.formplugin.calculate.out;

import static kd.fi.cal.formplugin.Records.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;

class CalculateOutRptFilterListPluginTest {

    @BeforeEach
    void clean() {
        // Stored records are wiped so each test lists only its own rows.
        EntityStore.clear();
    }

    @Test
    void typedNamesAndNumbersOfTheChosenDivideBasisBecomeIdFilters() {
        DynamicObject org = save("bos_org", "number", "O1", "name", "East store");
        DynamicObject wh = save("bd_warehouse", "number", "W1", "name", "Main warehouse");
        save("cal_costrecord", "storageorgunit", org, "warehouse", wh);
        // The basis order is warehouse, then storage org, so "W1+East store" reads W1 as the
        // warehouse number and "East store" as the org name.
        DynamicObject basis = save("cal_bd_dividebasis", "number", "DB1", "dividebasis", "warehouse,storageorgunit");
        String ids = wh.getPkValue() + "_" + org.getPkValue();
        Object exact = save("cal_calculateoutrpt", "dividebasis", basis, "dividebasisvalue", ids).getPkValue();
        // A stored value with a trailing "_" also matches, while the reversed order saved next
        // does not.
        Object trailing = save("cal_calculateoutrpt", "dividebasis", basis, "dividebasisvalue", ids + "_").getPkValue();
        save("cal_calculateoutrpt", "dividebasis", basis, "dividebasisvalue", org.getPkValue() + "_" + wh.getPkValue());

        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("cal_calculateoutrpt");
        // The typed value is read against basis DB1.
        p.getListFilterParameter().getQFilters().add(new QFilter("dividebasis.number", "=", "DB1"));
        p.getListFilterParameter().getQFilters().add(new QFilter("dividebasisvalue", "=", "W1+East store"));
        ListView view = (ListView) new ListView(p, new CalculateOutRptFilterListPlugin()).open();

        List<Object> shown = new ArrayList<>();
        for (ListSelectedRow row : view.getCurrentListAllRowCollection()) {
            shown.add(row.getPrimaryKeyValue());
        }
        // Only the exact and trailing rows are listed, in the order they were saved.
        assertEquals(Arrays.asList(exact, trailing), shown);
    }

    @Test
    void aDimensionValueAfterANotNullDivideBasisValueIsLookedUpToo() {
        DynamicObject tn = save("bd_tracknumber", "number", "T1", "name", "Track 1");
        save("cal_costrecord", "tracknumber", tn);
        // Only the row storing T1's id matches; the row storing "0" does not.
        Object match = save("cal_calculateoutrpt", "dividebasisvalue", "1_2", "caldimensionvalue", String.valueOf(tn.getPkValue())).getPkValue();
        save("cal_calculateoutrpt", "dividebasisvalue", "1_2", "caldimensionvalue", "0");

        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("cal_calculateoutrpt");
        // The dimension value is still looked up when dividebasisvalue is only tested for not
        // null.
        p.getListFilterParameter().getQFilters().add(new QFilter("dividebasisvalue", "is not null", null));
        p.getListFilterParameter().getQFilters().add(new QFilter("caldimensionvalue", "=", "T1"));
        ListView view = (ListView) new ListView(p, new CalculateOutRptFilterListPlugin()).open();

        List<Object> shown = new ArrayList<>();
        for (ListSelectedRow row : view.getCurrentListAllRowCollection()) {
            shown.add(row.getPrimaryKeyValue());
        }
        assertEquals(Arrays.asList(match), shown);
    }
}
