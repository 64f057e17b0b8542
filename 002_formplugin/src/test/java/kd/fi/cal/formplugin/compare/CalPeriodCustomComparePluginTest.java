/*
 * Checks the bookdate filters that CalPeriodCustomComparePlugin builds from custom compare types.
 * The test saves three monthly periods for 2024 and marks February as the current period of one
 * org and cost account in cal_sysctrlentity. It books one cost record in the middle of each month.
 * bookedIn passes an org filter row and a bookdate row to getQFilter and runs the resulting filter
 * against cal_costrecord, so each compare-type id can be judged by the bill numbers it returns.
 */
package kd.fi.cal.formplugin.compare;

import static kd.fi.cal.formplugin.Records.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.FilterContantParserArgs;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.FilterResult;
import kd.bos.entity.filter.FilterRow;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class CalPeriodCustomComparePluginTest {

    @BeforeEach
    void clean() {
        EntityStore.clear();
    }

    @Test
    void previousCurrentAndNextPeriodBecomeBookdateRanges() {
        DynamicObject org = save("bos_org", "number", "O1");
        DynamicObject acct = save("cal_bd_costaccount", "number", "A1");
        DynamicObject feb = null;
        for (int m = 1; m <= 3; m++) {
            // Each period runs from the 1st to the 28th of its month, so a cost record dated the
            // 15th falls inside exactly one period.
            DynamicObject p = save("bd_period", "periodtype", 7L, "periodyear", 2024, "periodnumber", m,
                    "begindate", Timestamp.valueOf("2024-0" + m + "-01 00:00:00"),
                    "enddate", Timestamp.valueOf("2024-0" + m + "-28 23:59:59"));
            // Keeps the period saved when m is 2, so feb ends up as the February period used by
            // the control entry.
            feb = m == 2 ? p : feb;
        }
        DynamicObject ctrl = BusinessDataServiceHelper.newDynamicObject("cal_sysctrlentity");
        ctrl.set("org", org);
        DynamicObject row = ctrl.getDynamicObjectCollection("entry").addNew();
        row.set("costaccount", acct);
        // With February as the current period, the three compare ids below are expected to yield
        // the January, February and March records in turn.
        row.set("currentperiod", feb);
        SaveServiceHelper.save(new DynamicObject[] { ctrl });
        for (String month : Arrays.asList("01", "02", "03")) {
            save("cal_costrecord", "billno", month, "bookdate", Timestamp.valueOf("2024-" + month + "-15 00:00:00"));
        }

        // Each id must match exactly one record; 01, 02 and 03 are the bill numbers of the records
        // booked on the 15th of January, February and March.
        assertEquals(Collections.singletonList("01"), bookedIn(org, "1889913855992588288"));
        assertEquals(Collections.singletonList("02"), bookedIn(org, "1889914094103231488"));
        assertEquals(Collections.singletonList("03"), bookedIn(org, "1889913486189198336"));
    }

    private static List<String> bookedIn(DynamicObject org, String compareTypeId) {
        // The org row carries a prebuilt equality QFilter on calorg.id, while the period row's
        // FilterResult is empty, leaving its filter to the plugin.
        FilterRow orgRow = new FilterRow(new FilterField("calorg.id", null), new CompareType("="),
                new FilterResult(new QFilter("calorg.id", "=", org.getPkValue())), null);
        FilterRow periodRow = new FilterRow(new FilterField("bookdate", null), new CompareType(compareTypeId),
                new FilterResult(null), null);
        // periodRow is passed both in the row list and as the row being parsed, so the plugin is
        // asked for the filter of that row.
        QFilter filter = new CalPeriodCustomComparePlugin().getQFilter(new FilterContantParserArgs(
                EntityMetadataCache.getDataEntityType("cal_costrecord"), Arrays.asList(orgRow, periodRow), periodRow));
        List<String> billNos = new ArrayList<>();
        // filter.toArray() wraps the single QFilter in the array form that
        // QueryServiceHelper.query takes.
        QueryServiceHelper.query("cal_costrecord", "billno", filter.toArray()).forEach(r -> billNos.add(r.getString("billno")));
        return billNos;
    }
}
