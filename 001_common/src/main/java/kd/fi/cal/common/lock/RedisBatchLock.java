/*
 * Lets several application instances claim a batch of string keys through one shared map stored in
 * the "cal" app cache under lockCacheKey. Each entry written here holds the operation key, the
 * lock time in milliseconds and the instance id. lock() first runs a trial pass outside any lock
 * that only records conflicts, and drops the conflicting keys from lockKeys. It then runs the
 * check again under a distributed DLock and writes the claimed entries back. unlock removes only
 * entries this object still owns, also under the DLock, and now and then sweeps expired entries
 * out of the whole map.
 */
package kd.fi.cal.common.lock;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.cache.IAppCache;
import kd.bos.instance.Instance;
import kd.bos.monitor.service.LivingServiceUtils;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;

public class RedisBatchLock implements AutoCloseable, IBatchLock{
    //操作标识-单据标识
    private String oprationKey = "kd.fi.cal.common.helper.RedisLockHelper";
    /**
     * Keys that could be claimed in the latest getRedisLock pass only; each pass replaces the set,
     * including a trial pass that writes nothing.
     */
    private Set<String> lockSucessKeys = new HashSet(16);
    /**
     * Keys actually written to the cache, collected across every lock() call; unlock() and close()
     * release these.
     */
    private Set<String> allLockSucessKeys = new HashSet(16);
    /**
     * The curTime stamped into each claimed entry; unlock compares it with the cached entry to
     * tell whether the entry is still this object's.
     */
    private Map<String, Long> lockSucessTimeMap = new HashMap(16);
    /**
     * Per failed key, the operation key of the current holder; failure entries collect across
     * passes and are not removed by this class.
     */
    private Map<Object, String> lockFailIdMutOpKeyMap = new HashMap(16);
    private Map<Object, String> lockFailIdMsgMap = new HashMap(16);
    //过期时间
    private int expireTime = 15;
    //锁标识
    private Set<String> lockKeys = new HashSet(16);

    /**
     * The single cache key under which the whole key-to-entry map is read and replaced.
     */
    private String lockCacheKey = "@LOCK_KEY_CACHE@";

    private String appId = "cal";

    //分布式锁标识
    private String dLockKey = "fi-cal-RedisBatchLock-" + CacheKeyUtil.getAcctId();

    /**
     * A single cache key for every lock space in the "cal" app cache, so lock spaces with
     * different lockCacheKey values share one sweep timestamp.
     */
    private static String LAST_AUTO_CLEAR_TIME = "LASTAUTOCLEARTIME";
    //是否检测实例存活
    private boolean isCheckAlive = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.REDIS_CHECK_ALIVE);

    public RedisBatchLock() {
    }

    /**
     *  @param oprationKey 操作标识，如，此处传入单据
     *  @param expireTime 过期时间（单位：分钟）
     */
    public RedisBatchLock(String oprationKey, int expireTime) {
        this.oprationKey = oprationKey;
        this.expireTime = expireTime;
    }

    /**
     * @param oprationKey 操作标识，如，此处传入单据
     * @param expireTime 过期时间（单位：分钟）
     * @param lockCacheKey 自定义的Redis锁key
     */
    public RedisBatchLock(String oprationKey, int expireTime,String lockCacheKey){
        this.oprationKey = oprationKey;
        this.expireTime = expireTime;
        this.lockCacheKey = lockCacheKey;
        // Field initializers run before this body, so dLockKey already holds the account id here;
        // each lock space then gets its own distributed lock, for example
        // "K_fi-cal-RedisBatchLock-" plus the account id.
        this.dLockKey = lockCacheKey + "_" +dLockKey;
    }

    public RedisBatchLock(String opKey) {
        this.oprationKey = opKey;
    }

    /**
     * lockKeys must be set before this call. Keys held elsewhere during the trial pass are removed
     * from lockKeys itself, which is the caller's set if it came through setLockKeys. A key that
     * fails only in the second pass is recorded as failed but stays in lockKeys. A key this object
     * already holds and that has not expired also fails.
     */
    public void lock() {
        // 尝试加锁，去掉加锁失败的锁id
        getRedisLock(true);
        this.lockKeys.removeAll(this.lockFailIdMsgMap.keySet());
        if (this.lockKeys.isEmpty()) {
            return;
        }
        // 再试加锁
        try (DLock dlock = DLock.create(dLockKey, this.getClass().getName() + "RedisBatchLock-lock-" + this.oprationKey)) {
            dlock.lock();
            // The whole map is read, changed and put back in one step, so this pass runs under the
            // DLock; without it two lockers could each overwrite the other's new entries.
            getRedisLock(false);
        }
    }
    /**
     * @param isTryLock 是否是尝试锁 true：尝试锁
     */
    private void getRedisLock(boolean isTryLock){
        lockSucessKeys = new HashSet(16);
        IAppCache cache = AppCache.get(appId);
        Date curDate = TimeServiceHelper.now();
        long curTime = curDate.getTime();
        Map<String, Object> lockKeyOPCacheMap = cache.get(lockCacheKey, Map.class);
        if (lockKeyOPCacheMap == null) {
            lockKeyOPCacheMap = new HashMap(16);
        }
        // The %1$s placeholder receives the description of the holder's operation, or an empty
        // string when ActionEnum does not know the operation key.
        String errorMsgFmt = ResManager.loadKDString("正在执行%1$s操作，请稍后重试。", "RedisBatchLock_1", "fi-cal-common");

        for (String curLockKey : lockKeys) {
            // 判断是否过期(key,[op,time])
            Object opLockTime = lockKeyOPCacheMap.get(curLockKey);
            Long curLockTime = null;
            String curLockOp = "";
            String instanceId = "";
            // Entries may come back from the cache as a List or as an Object[]. Index 0 is the
            // operation and index 1 the time, and index 2, the instance id, may be absent.
            if (opLockTime != null) {
                if (opLockTime instanceof List) {
                    List opLockTimeList = (List)opLockTime;
                    curLockOp = (String)opLockTimeList.get(0);
                    curLockTime = (Long)opLockTimeList.get(1);
                    if (opLockTimeList.size() >= 3) {
                        instanceId = (String)opLockTimeList.get(2);
                    }
                } else {
                    Object[] opLockTimeObjs = (Object[])opLockTime;
                    curLockOp = (String)opLockTimeObjs[0];
                    curLockTime = (Long)opLockTimeObjs[1];
                    if (opLockTimeObjs.length >= 3) {
                        instanceId = (String)opLockTimeObjs[2];
                    }
                }
            }
            // 是否已过期（过期可获取锁）
            // -- 1.锁不存在；2.已超过锁过期等待时间；3.实例检测是否存活，且实例不存活
            boolean isCurLockSucess = curLockTime == null || isExpire(curTime, curLockTime)
                    || (isCheckAlive && StringUtils.isNotEmpty(instanceId) && !LivingServiceUtils.isInstanceAlive(instanceId));
            // Example with expireTime 15: an entry stamped at 10:00:00 blocks until 10:15:00 and
            // is free from then on. It is free earlier only when isCheckAlive is on, the entry
            // names an instance, and that instance is not alive.
            if (isCurLockSucess) {
                lockSucessKeys.add(curLockKey);
                //修改添加锁过期时间
                lockKeyOPCacheMap.put(curLockKey, new Object[]{this.oprationKey, curTime, Instance.getInstanceId()});
            } else {
                lockFailIdMutOpKeyMap.put(curLockKey, curLockOp);
                ActionEnum actionEnum = ActionEnum.getEnum(curLockOp);
                String mutOpName = "";
                if (actionEnum != null) {
                    mutOpName = actionEnum.getDesc();
                }
                lockFailIdMsgMap.put(curLockKey, String.format(errorMsgFmt, mutOpName));
            }
        }
        // A trial pass ends here without touching the cache, allLockSucessKeys or
        // lockSucessTimeMap.
        if (!isTryLock){
            cache.put(lockCacheKey, lockKeyOPCacheMap);
            allLockSucessKeys.addAll(lockSucessKeys);
            for (String sucessKey : lockSucessKeys) {
                lockSucessTimeMap.put(sucessKey, curTime);
            }
        }
    }

    /**
     * 解锁
     *
     * @param lockKeyStrs
     */
    public void unlock(Set<String> lockKeyStrs) {
        if (lockKeyStrs.isEmpty()) {
            return;
        }
        // 解锁
        try (DLock dlock = DLock.create(dLockKey, "RedisBatchLock-unlock-" + this.oprationKey)) {
            dlock.lock();
            IAppCache cache = AppCache.get(appId);
            Map<String, Object> lockKeyOPCacheMap = cache.get(lockCacheKey, Map.class);
            if (lockKeyOPCacheMap == null) {
                lockKeyOPCacheMap = new HashMap(16);
            }
            for (String lockKey : lockKeyStrs) {
                Long ownLockTime = lockSucessTimeMap.get(lockKey);
                if (ownLockTime == null || isOwnEntry(lockKeyOPCacheMap.get(lockKey), ownLockTime)) {
                    lockKeyOPCacheMap.remove(lockKey);
                }
            }
            cache.put(lockCacheKey, lockKeyOPCacheMap);
            // Runs while the DLock is still held, after this object's own entries are written
            // back.
            this.autoUnlock();
        }
    }


    public void unlock() {
        // allLockSucessKeys is not cleared, so a second call finds those entries gone or reclaimed
        // and leaves them in place.
        unlock(this.allLockSucessKeys);
    }

    /**
     * 自动过期处理（没有调用unlock的情况）
     */
    private void autoUnlock() {
        IAppCache cache = AppCache.get(appId);
        Date curDate = TimeServiceHelper.now();
        long curTime = curDate.getTime();
        Long lastAutoClearTime = cache.get(LAST_AUTO_CLEAR_TIME, Long.class);
        if (lastAutoClearTime == null) {
            cache.put(LAST_AUTO_CLEAR_TIME, curTime);
            return;
        } else {
            boolean isExpire = isExpire(curTime, lastAutoClearTime);
            if (!isExpire) {
                return;
            }
        }
        Map<String, Object> lockKeyOPCacheMap = cache.get(lockCacheKey, Map.class);
        if (lockKeyOPCacheMap == null) {
            lockKeyOPCacheMap = new HashMap(16);
        }
        Iterator<Map.Entry<String, Object>> lockKeyOPIter = lockKeyOPCacheMap.entrySet().iterator();
        while (lockKeyOPIter.hasNext()) {
            Map.Entry<String, Object> lockKeyOpCache = lockKeyOPIter.next();
            Object lockKeyOpValue = lockKeyOpCache.getValue();
            // A null entry keeps the time 0, so it always counts as expired and is removed.
            Long curLockTime = Long.valueOf(0L);
            if (lockKeyOpValue != null) {
                if (lockKeyOpValue instanceof List) {
                    List opLockTimeList = (List)lockKeyOpValue;
                    curLockTime = (Long)opLockTimeList.get(1);
                } else {
                    Object[] opLockTimeObjs = (Object[])lockKeyOpValue;
                    curLockTime = (Long)opLockTimeObjs[1];
                }
            }
            if (isExpire(curTime, curLockTime)) {
                lockKeyOPIter.remove();
            }
        }
        cache.put(lockCacheKey, lockKeyOPCacheMap);
        cache.put(LAST_AUTO_CLEAR_TIME, curTime);
    }

    /**
     * An Object[] entry is viewed as a list through Arrays.asList. An entry with fewer than three
     * elements never counts as this object's own.
     */
    private boolean isOwnEntry(Object opLockTime, Long ownLockTime) {
        if (opLockTime == null) {
            return false;
        }
        List opLockTimeList = opLockTime instanceof List ? (List)opLockTime : Arrays.asList((Object[])opLockTime);
        return opLockTimeList.size() >= 3 && ownLockTime.equals(opLockTimeList.get(1))
                && Instance.getInstanceId().equals(opLockTimeList.get(2));
    }

    public int getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(int lockWait) {
        this.expireTime = lockWait;
    }

    /**
     * Lets try-with-resources release every key this object claimed.
     */
    public void close() {
        unlock();
    }

    /**
     * The integer division drops partial minutes: 14 min 59 s elapsed gives 14, which is not
     * expired when expireTime is 15, while 15 min 0 s gives 15, which is expired. With expireTime
     * 0, any existing entry is already expired.
     */
    private boolean isExpire(long curTime, Long lockTime) {
        if (lockTime == null) {
            return true;
        } else {
            return ((curTime - lockTime) / 1000L) / 60 >= expireTime;
        }
    }

    public Set<String> getLockKeys() {
        return lockKeys;
    }

    /**
     * Stores the caller's set itself; lock() later removes failed keys from it.
     */
    public void setLockKeys(Set<String> lockKeys) {
        this.lockKeys = lockKeys;
    }

    /**
     * Reflects only the latest pass, so after lock() it is the second pass's result.
     */
    public Set<String> getLockSucessKeys() {
        return lockSucessKeys;
    }

    public void setLockSucessKeys(Set<String> lockSucessKeys) {
        this.lockSucessKeys = lockSucessKeys;
    }

    public Map<Object, String> getLockFailIdMutOpKeyMap() {
        return lockFailIdMutOpKeyMap;
    }

    public void setLockFailIdMutOpKeyMap(Map<Object, String> lockFailIdMutOpKeyMap) {
        this.lockFailIdMutOpKeyMap = lockFailIdMutOpKeyMap;
    }

    /**
     * 返回 锁加锁失败的id：消息内容
     */
    public Map<Object, String> getLockFailIdMsgMap() {
        return lockFailIdMsgMap;
    }

    /**
     * Changes only the cache key; unlike the three-argument constructor, it leaves dLockKey as it
     * is.
     */
    public void setLockCacheKey(String lockCacheKey){
        this.lockCacheKey = lockCacheKey;
    }

}
