/*
 * Tests that the uncompressed balance service caches the balance rows matching a list of filters
 * and returns the cache id. Three balances are seeded, each with lot L1 and with actual and
 * standard cost set to ten times the quantity. The test reads the cached rows back and checks both
 * which rows are present and their order.
 */
package kd.fi.cal.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class CalBalUncompressServiceImplTest {

    @BeforeEach
    void clean() {
        EntityStore.clear();
    }

    @Test
    void cachesBalanceRowsOfTheFiltersUnderTheReturnedId() {
        // The seeds are (account 11, material 501, qty 3), (11, 502, 4) and (12, 501, 5).
        bal(11L, 501L, "3");
        bal(11L, 502L, "4");
        bal(12L, 501L, "5");
        List<QFilter> filters = new ArrayList<>();
        // This matches only (11, 501). The next filter matches every row of account 12, and rows
        // matching either filter come back.
        filters.add(new QFilter("costaccount", "=", 11L).and("material", "=", 501L));
        filters.add(new QFilter("costaccount", "=", 12L));

        // No name/number columns, standard cost data included, and lot requested as an extra
        // field.
        String cacheId = new CalBalUncompressServiceImpl().getBalancDataSetDetail(false, true,
                Collections.singletonList("lot"), filters);

        DataSet rows = Algo.getCacheDataSet(cacheId).toDataSet(Algo.create("test"), false);
        List<String> read = new ArrayList<>();
        for (Row row : rows) {
            read.add(row.getLong("costaccount") + "/" + row.getLong("material") + "/"
                    + row.getBigDecimal("baseqty_bal").stripTrailingZeros() + "/" + row.getBigDecimal("standardcost_bal"));
        }
        // (11, 502) matches neither filter. 3 × 10 = 30 and 5 × 10 = 50, and the list order is
        // part of the check.
        assertEquals(java.util.Arrays.asList("11/501/3/30", "12/501/5/50"), read);
    }

    /**
     * All rows share calorg 1 and lot "L1", so only account and material tell them apart.
     */
    private static void bal(long costAccount, long material, String qty) {
        DynamicObject bal = BusinessDataServiceHelper.newDynamicObject("cal_bal");
        bal.set("costaccount", costAccount);
        bal.set("calorg", 1L);
        bal.set("material", material);
        bal.set("lot", "L1");
        bal.set("baseqty_bal", new BigDecimal(qty));
        bal.set("actualcost_bal", new BigDecimal(qty).multiply(BigDecimal.TEN));
        bal.set("standardcost_bal", new BigDecimal(qty).multiply(BigDecimal.TEN));
        SaveServiceHelper.save(new DynamicObject[]{bal});
    }
}
