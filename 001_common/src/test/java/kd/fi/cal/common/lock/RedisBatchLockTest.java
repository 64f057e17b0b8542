/*
 * Checks RedisBatchLock: a second lock on overlapping keys fails on the held key, with a message
 * built from the holder's operation description, and still takes the free key. After both locks
 * are closed, every key can be locked again.
 */
package kd.fi.cal.common.lock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

import kd.fi.cal.common.enums.ActionEnum;

public class RedisBatchLockTest {

    private static RedisBatchLock lock(String op, String... keys) {
        RedisBatchLock lock = new RedisBatchLock(op, 15, "cal_test_lock");
        lock.setLockKeys(new HashSet<>(Arrays.asList(keys)));
        lock.lock();
        return lock;
    }

    @Test
    public void locksReportsHeldKeysAndUnlocks() {
        RedisBatchLock first = lock(ActionEnum.AUDIT.getValue(), "a", "b");
        assertTrue(first.getLockFailIdMsgMap().isEmpty());

        RedisBatchLock second = lock("other", "b", "c");
        assertEquals(new HashSet<>(Arrays.asList("b")), second.getLockFailIdMsgMap().keySet());
        // The message names AUDIT, the first lock's operation, not the requester's "other".
        assertEquals(String.format("正在执行%1$s操作，请稍后重试。", ActionEnum.AUDIT.getDesc()), second.getLockFailIdMsgMap().get("b"));
        // c was free, so it is locked even though b failed.
        assertEquals(new HashSet<>(Arrays.asList("c")), second.getLockSucessKeys());

        first.close();
        second.close();
        RedisBatchLock third = lock("other", "a", "b", "c");
        assertTrue(third.getLockFailIdMsgMap().isEmpty());
        third.close();
    }
}
