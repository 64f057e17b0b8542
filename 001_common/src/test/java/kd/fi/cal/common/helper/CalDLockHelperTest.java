/*
 * Checks that CalDLockHelper.releaseLockAfterTxEnd frees the listed distributed locks when the
 * surrounding transaction closes. This includes a lock added to the list after the call, and the
 * list also holds a null entry.
 */
package kd.fi.cal.common.helper;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;

class CalDLockHelperTest {

    @Test
    void freesTheLocksWhenTheTransactionEnds() {
        DLock first = DLock.create("cal/test/1", "test");
        DLock second = DLock.create("cal/test/2", "test");
        // The first lock is held before it is handed to the helper.
        assertTrue(first.tryLock());
        List<DLock> locks = new ArrayList<>(Arrays.asList(first, null));
        try (TXHandle tx = TX.requiresNew()) {
            CalDLockHelper.releaseLockAfterTxEnd(locks);
            assertTrue(second.tryLock());
            // Added after registration, yet freed at the end, so the helper reads this same list
            // when the transaction ends.
            locks.add(second);
            // Within the transaction, another owner still cannot take lock 1.
            assertFalse(DLock.create("cal/test/1", "other").tryLock());
        }
        DLock other1 = DLock.create("cal/test/1", "other");
        DLock other2 = DLock.create("cal/test/2", "other");
        // After the transaction closes, both keys are free for another owner.
        assertTrue(other1.tryLock());
        assertTrue(other2.tryLock());
        // Closing releases these locks so later runs can take the keys again.
        other1.close();
        other2.close();
    }
}
