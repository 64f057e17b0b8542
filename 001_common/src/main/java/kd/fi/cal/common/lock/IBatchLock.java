package kd.fi.cal.common.lock;

import java.util.Map;
import java.util.Set;

/**
 * In DbBatchLock, lock() does not throw on contention. Callers must read getLockFailIdMsgMap after
 * lock() to find keys that were not acquired.
 */
public interface IBatchLock {
    /**
     * 设置锁定有效期（分钟）
     * @param expireTime
     */
    void setExpireTime(int expireTime);

    /**
     * 设置需要锁定的keys数据
     * @param lockKeys
     */
    void setLockKeys(Set<String> lockKeys);

    /**
     * 锁定操作
     */
    void lock();

    /**
     * 解锁操作
     */
    void unlock();

    /**
     * 获取加锁失败的key数据
     *
     * @return key：加锁失败的key  value：加锁失败提示
     */
    Map<Object, String> getLockFailIdMsgMap();
}
