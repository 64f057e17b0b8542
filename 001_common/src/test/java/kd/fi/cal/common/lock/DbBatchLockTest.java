/*
 * Checks DbBatchLock, which records each locked key and its operation as a row of t_cal_db_lock in
 * the cal database. The test locks keys under one operation and shows that a second lock skips a
 * held key but still takes the free ones. It then unlocks and locks again, and each run starts
 * from an empty table.
 */
package kd.fi.cal.common.lock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.impl.EntityStore;
import kd.fi.cal.common.enums.ActionEnum;

class DbBatchLockTest {
    private static final DBRoute CAL = DBRoute.of("cal");

    @BeforeEach
    void clean() {
        EntityStore.clear();
        // Rows left by an earlier run would make the keys look held.
        DB.execute(CAL, "delete from t_cal_db_lock");
    }

    @Test
    void locksKeysInTableReportsHeldKeyAndUnlockFreesIt() {
        DbBatchLock audit = lock(ActionEnum.AUDIT.getValue(), "k1", "k2");
        assertTrue(audit.getLockFailIdMsgMap().isEmpty());
        assertEquals(rows("k1", "AUDIT", "k2", "AUDIT"), lockRows());

        // k2 is held under AUDIT, so it fails with a message naming AUDIT's description, while k3
        // is still locked under RESYNC.
        DbBatchLock resync = lock(ActionEnum.RESYNC.getValue(), "k2", "k3");
        assertEquals(Collections.singleton("k2"), resync.getLockFailIdMsgMap().keySet());
        assertTrue(resync.getLockFailIdMsgMap().get("k2").contains(ActionEnum.AUDIT.getDesc()));
        assertEquals(rows("k1", "AUDIT", "k2", "AUDIT", "k3", "RESYNC"), lockRows());

        // Unlock deletes only the rows this lock took; k3, held by the resync lock that is not
        // unlocked, remains.
        audit.unlock();
        assertEquals(rows("k3", "RESYNC"), lockRows());
        // k1 and k2 are free again and get RESYNC rows.
        DbBatchLock again = lock(ActionEnum.RESYNC.getValue(), "k1", "k2");
        assertTrue(again.getLockFailIdMsgMap().isEmpty());
        assertEquals(rows("k1", "RESYNC", "k2", "RESYNC", "k3", "RESYNC"), lockRows());
    }

    private static DbBatchLock lock(String op, String... keys) {
        DbBatchLock lock = new DbBatchLock(op);
        lock.setLockKeys(new HashSet<>(Arrays.asList(keys)));
        lock.lock();
        return lock;
    }

    /**
     * Turns alternating key and operation arguments into a sorted map to compare with the table
     * contents.
     */
    private static Map<String, String> rows(String... keyOps) {
        Map<String, String> rows = new TreeMap<>();
        for (int i = 0; i < keyOps.length; i += 2) {
            rows.put(keyOps[i], keyOps[i + 1]);
        }
        return rows;
    }

    /**
     * Reads every lock row into a map from key to operation.
     */
    private static Map<String, String> lockRows() {
        return DB.query(CAL, "select fid, flockop from t_cal_db_lock", rs -> {
            Map<String, String> rows = new TreeMap<>();
            while (rs.next()) {
                rows.put(rs.getString(1), rs.getString(2));
            }
            return rows;
        });
    }
}
