/*
 * Tests that the reconciliation service caches one amount per bill, summed over the bill's entry
 * rows. Only bills of the requested type, among the given ids, that belong to org 1 in period 5
 * count. Both cost records, read from entry "entry" and field "actualcost", and cost adjust bills,
 * read from "entryentity" and "adjustamt", are checked.
 */
package kd.fi.cal.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class CalAccount4FrmServiceImplTest {

    @BeforeEach
    void clean() {
        EntityStore.clear();
    }

    @Test
    void cachesAmountPerBillOfTheOrgAndPeriodForCostRecordsAndAdjustBills() {
        // CR1 is in org 1 and period 5 with entries 10 and 2.5. CR2 is in period 6, so it is
        // outside the query.
        long r1 = bill("cal_costrecord", "entry", "actualcost", "CR1", 1L, 5L, "10", "2.5");
        long r2 = bill("cal_costrecord", "entry", "actualcost", "CR2", 1L, 6L, "7");
        // AD1 is in org 1 and period 5 with entries -3 and 1. AD2 belongs to org 2.
        long a1 = bill("cal_costadjustbill", "entryentity", "adjustamt", "AD1", 1L, 5L, "-3", "1");
        long a2 = bill("cal_costadjustbill", "entryentity", "adjustamt", "AD2", 2L, 5L, "4");

        // 10 + 2.5 = 12.5, and CR2 is left out even though its id was passed.
        assertEquals(Arrays.asList("CR1=12.5"), read("cal_costrecord", r1, r2));
        // -3 + 1 = -2, and AD2 is left out because of its org.
        assertEquals(Arrays.asList("AD1=-2"), read("cal_costadjustbill", a1, a2));
    }

    /**
     * Always queries org 1 and period 5. It reads the rows from every returned cache id into
     * "billno=amount" strings.
     */
    private static List<String> read(String billType, Long... billIds) {
        Map<String, Object> param = new HashMap<>();
        param.put("billType", billType);
        param.put("org", 1L);
        param.put("period", 5L);
        param.put("billIds", new HashSet<>(Arrays.asList(billIds)));
        Set<String> cacheIds = new CalAccount4FrmServiceImpl().getAccountDapDataSetCacheId(param);
        List<String> rows = new ArrayList<>();
        for (String cacheId : cacheIds) {
            for (Row row : Algo.getCacheDataSet(cacheId).toDataSet(Algo.create("test"), false)) {
                // stripTrailingZeros lets the text compare the same whatever scale the amount is
                // stored with.
                rows.add(row.getString("billno") + "=" + row.getBigDecimal("amount").stripTrailingZeros().toPlainString());
            }
        }
        return rows;
    }

    /**
     * Saves one bill with one entry row for each given amount and returns the new id.
     */
    private static long bill(String entity, String entry, String amountField, String billNo, long org, long period,
            String... amounts) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        bill.set("billno", billNo);
        bill.set("calorg", org);
        bill.set("period", period);
        for (String amount : amounts) {
            bill.getDynamicObjectCollection(entry).addNew().set(amountField, new BigDecimal(amount));
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill.getLong("id");
    }
}
