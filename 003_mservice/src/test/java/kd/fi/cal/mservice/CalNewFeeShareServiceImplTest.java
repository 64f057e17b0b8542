/*
 * Tests CalNewFeeShareServiceImpl, which spreads a fee-share record's main-bill amount over the
 * listed cost-record entries by base quantity. Each entry's fee and actual cost grow by its share.
 * Shares are run through execute with loaded records, through execute4Ids, and with the db-lock
 * parameter on; another test holds a Redis lock on an entry until a background thread releases it.
 * Every test starts from one cost record with entries of quantity 1 and 2, fee 0, and actual cost
 * 10 and 20.
 */
package kd.fi.cal.mservice;

import static kd.fi.cal.mservice.Records.load;
import static kd.fi.cal.mservice.Records.record;
import static kd.fi.cal.mservice.Records.row;
import static kd.fi.cal.mservice.Records.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.impl.EntityStore;
import kd.fi.cal.common.lock.RedisBatchLock;

class CalNewFeeShareServiceImplTest {

    private DynamicObject costRecord;

    @BeforeEach
    void clean() {
        EntityStore.clear();
        Records.dbParams();
        // The db-lock case inserts into this table by SQL, so it is emptied before each test.
        DB.execute(Records.CAL, "delete from t_cal_feerecord");
        costRecord = record("cal_costrecord");
        row(costRecord, "entry", "baseqty", new BigDecimal("1"), "fee", BigDecimal.ZERO, "actualcost", new BigDecimal("10"));
        row(costRecord, "entry", "baseqty", new BigDecimal("2"), "fee", BigDecimal.ZERO, "actualcost", new BigDecimal("20"));
        save(costRecord);
    }

    @Test
    void sharesTheMainBillFeeOverTheOtherEntriesByQuantity() {
        DynamicObject byRecords = feeShareRecord("30.00");
        new CalNewFeeShareServiceImpl().execute(Collections.singletonList(byRecords));
        new CalNewFeeShareServiceImpl().execute4Ids(Collections.singleton(feeShareRecord("3.00").getLong("id")));
        // From here on, shares run with new_feeshare_use_dblock on.
        Records.dbParams("new_feeshare_use_dblock", "true");
        long dbLocked = feeShareRecord("0.30").getLong("id");
        // The id is put in t_cal_feerecord before the call, and the totals below still include its
        // 0.30.
        Records.sql("insert into t_cal_feerecord (fid) values (?)", dbLocked);
        new CalNewFeeShareServiceImpl().execute4Ids(Collections.singleton(dbLocked));

        DynamicObjectCollection entries = load("cal_costrecord", costRecord.getLong("id")).getDynamicObjectCollection("entry");
        // 30 + 3 + 0.30 = 33.30 split 1 : 2 gives fees 11.1 and 22.2; actual cost 10 + 11.1 =
        // 21.1.
        assertEquals(Arrays.asList("11.1", "22.2", "21.1"), Arrays.asList(plain(entries.get(0), "fee"), plain(entries.get(1), "fee"), plain(entries.get(0), "actualcost")));
        // Each share adds one sub-entry, so three runs leave three.
        assertEquals(3, entries.get(1).getDynamicObjectCollection("subentryentity").size());
        // Row 2 of the first fee-share record is the second cost entry: 30 x 2 / 3 = 20.
        assertEquals("20", plain(load("cal_feeshare_newrecord", byRecords.getLong("id")).getDynamicObjectCollection("entry").get(2), "shareamt"));
    }

    @Test
    void redisLockedShareWaitsUntilAnotherOperationReleasesAnEntry() throws InterruptedException {
        // The other operation holds an entry for 7 s: the attempts at 0 s and 5 s fail, the one at 15 s shares.
        long id = feeShareRecord("3.00").getLong("id");
        RedisBatchLock other = new RedisBatchLock("other", 15, "cal_new_feeshare");
        // The lock key is the second cost entry's id as a string, under the "cal_new_feeshare"
        // group.
        other.setLockKeys(new HashSet<>(Collections.singleton(costRecord.getDynamicObjectCollection("entry").get(1).getString("id"))));
        other.lock();
        AtomicBoolean released = new AtomicBoolean();
        // Sleeps, then releases the other lock and sets the flag; an interrupt just ends the sleep
        // early.
        Thread release = new Thread(() -> {
            try {
                Thread.sleep(7000);
            } catch (InterruptedException ignored) {
            }
            other.unlock();
            released.set(true);
        });
        release.start();
        new CalNewFeeShareServiceImpl().execute4Ids(Collections.singleton(id));
        // The flag is read before join, so it shows whether release happened before the service
        // returned.
        boolean sharedAfterRelease = released.get();
        release.join();

        assertTrue(sharedAfterRelease);
        // The first entry's share is 3 x 1 / 3 = 1.
        assertEquals("1", plain(load("cal_costrecord", costRecord.getLong("id")).getDynamicObjectCollection("entry").get(0), "fee"));
    }

    /**
     * The main-bill row carries the fee with billentryid 0, and one non-main row with zero amount
     * per cost entry names the entries to share over, by baseqty.
     */
    private DynamicObject feeShareRecord(String fee) {
        DynamicObject record = record("cal_feeshare_newrecord", "sharestandard", "baseqty");
        row(record, "entry", "ismianbill", true, "shareamt", new BigDecimal(fee), "billentryid", 0L);
        for (DynamicObject entry : costRecord.getDynamicObjectCollection("entry")) {
            row(record, "entry", "ismianbill", false, "shareamt", BigDecimal.ZERO, "billentryid", entry.getLong("id"));
        }
        return save(record);
    }

    /**
     * Strips scale so values such as 11.10 compare as "11.1".
     */
    private static String plain(DynamicObject entry, String field) {
        return entry.getBigDecimal(field).stripTrailingZeros().toPlainString();
    }
}
