/*
 * Implements a batch lock as rows in cal_db_lock, each row id being a lock key stamped with the
 * operation key, lock time and inserting instance. After setLockKeys, lock() reads existing rows,
 * deletes the freed ones, records the live ones as failures, and inserts the remaining keys in one
 * new transaction, retrying once. unlock() or close() deletes the keys this lock inserted and
 * periodically sweeps expired rows. Callers read getLockFailIdMsgMap() after lock().
 */
package kd.fi.cal.common.lock;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.monitor.service.LivingServiceUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.util.DateUtils;

public class DbBatchLock implements AutoCloseable, IBatchLock {
    private static final Log logger = LogFactory.getLog(DbBatchLock.class);
    /**
     * Deletes run in chunks of this many ids, each chunk in its own transaction.
     */
    private final int DEL_BATCH = 10000;
    /**
     * Written into each inserted row's lockop column. removeHasLockKeys turns another holder's
     * value into an action description for the failure message.
     */
    private String oprationKey = "kd.fi.cal.common.helper.DbLockHelper";
    private Set<String> allLockSucessKeys = new HashSet<>(16);
    /**
     * Grows across lock() calls and is never cleared here, so a key that failed once is skipped by
     * later lock() calls on the same object.
     */
    private Map<Object, String> lockFailIdMsgMap = new HashMap<>(16);
    private int expireTime = 15;
    private Set<String> lockKeys = new HashSet<>(16);
    private String appId = "cal";
    /**
     * Cache key for the time of the last sweep, shared through the cal app cache.
     */
    private static String DB_LOCK_LASTAUTOCLEARTIME = "DB_LOCK_LASTAUTOCLEARTIME";

    /**
     * Read once at construction. When on, a row whose non-empty instance id belongs to an instance
     * that is not alive counts as free before it expires.
     */
    private boolean isCheckAlive = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.REDIS_CHECK_ALIVE);
    private final String errorMsgFmt = ResManager.loadKDString("正在执行%1$s操作，请稍后重试。", "RedisBatchLock_1", "fi-cal-common");

    private static final String INSERT_SQL = "insert into t_cal_db_lock (fid,flockop,flocktime,finstanceid) VALUES (?,?,?,?)";

    public DbBatchLock() {
    }

    public DbBatchLock(String oprationKey,int expireTime) {
        this.oprationKey = oprationKey;
        this.expireTime = expireTime;
    }

    public DbBatchLock(String opKey) {
        this.oprationKey = opKey;
    }

    @Override
    public void lock() {
        getDbLock();
    }

    /**
     * These keys are also removed from allLockSucessKeys, so close() does not delete them again.
     */
    public void unlock(Set<String> lockKeyStrs) {
        if (lockKeyStrs.isEmpty()) {
            return;
        }
        releaseDbLock(lockKeyStrs, true);
        allLockSucessKeys.removeAll(lockKeyStrs);
    }

    @Override
    public void unlock() {
        releaseDbLock(allLockSucessKeys, true);
        //顺手删除过期的锁定数据
        autoUnlock();
    }

    private void autoUnlock() {
        //每隔一个有效期自动删除一次过期的锁
        IAppCache cache = AppCache.get(appId);
        Date curDate = TimeServiceHelper.now();
        long curTime = curDate.getTime();
        Long lastAutoClearTime = cache.get(DB_LOCK_LASTAUTOCLEARTIME, Long.class);
        // The first call only records a timestamp, so no sweep runs until expireTime minutes
        // later.
        if (lastAutoClearTime == null) {
            cache.put(DB_LOCK_LASTAUTOCLEARTIME, curTime);
            return;
        }
        boolean isExpire = isExpire(curTime, lastAutoClearTime);
        if (!isExpire) {
            return;
        }
        // For example, with expireTime 15 and the time now 10:30, rows locked at 10:15 or earlier
        // are read.
        Date date = DateUtils.addDateTime(curDate, Calendar.MINUTE, 0 - expireTime);
        QFilter lockTimeF = new QFilter("locktime", QCP.less_equals, date);
        DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_db_lock", "id,lockop,locktime,instanceid", lockTimeF.toArray(), null);
        Set<String> expireLockKeys = new HashSet<>(16);
        for (Row row : dataSet) {
            String curLockKey = row.getString("id");
            Date curLockTimeDate = row.getDate("locktime");
            long curLockTime = curLockTimeDate.getTime();
            boolean expire = isExpire(curTime, curLockTime);
            if (expire) {
                expireLockKeys.add(curLockKey);
            }
        }

        // isOwn is false, so expired rows are deleted whichever instance holds them. The timestamp
        // is updated only after the delete.
        releaseDbLock(expireLockKeys, false);
        cache.put(DB_LOCK_LASTAUTOCLEARTIME, curTime);
    }

    public int getExpireTime() {
        return this.expireTime;
    }

    @Override
    public void setExpireTime(int lockWait) {
        this.expireTime = lockWait;
    }

    @Override
    public void close() {
        unlock();
    }

    private boolean isExpire(long curTime, Long lockTime) {
        if (lockTime == null) {
            return true;
        }
        // Whole minutes are compared after integer division. With expireTime 15, a lock 899
        // seconds old gives 14 and stays valid, while one 900 seconds old gives 15 and expires.
        return (curTime - lockTime) / 1000 / 60 >= expireTime;
    }

    @Override
    public void setLockKeys(Set<String> lockKeys) {
        // The set is stored as given, and lock() removes held keys from it, so the caller's set
        // shrinks to the keys actually attempted.
        this.lockKeys = lockKeys;
    }

    @Override
    public Map<Object, String> getLockFailIdMsgMap() {
        return lockFailIdMsgMap;
    }

    /**
     * 批量加锁操作
     */
    private void getDbLock() {
        Set<String> needLockKeys = this.lockKeys;
        needLockKeys = removeHasLockKeys(needLockKeys);
        //首次尝试加锁
        boolean oneLockSuccess = tryLock(needLockKeys);
        // tryLock is all or nothing, so one key taken by another holder fails the whole batch. The
        // second pass drops keys held since the first check and retries the rest.
        if (!oneLockSuccess) {
            //首次加锁失败，重新过滤已被锁定的key并清除过期锁后再试一次
            needLockKeys = removeHasLockKeys(needLockKeys);
            boolean twoLockSucess = tryLock(needLockKeys);
            if (!twoLockSucess) {
                //两次申请失败 则作为申请失败的锁
                for (String needLockKey : needLockKeys) {
                    // Keys still failing get an empty action name. putIfAbsent keeps any more
                    // specific message recorded earlier.
                    this.lockFailIdMsgMap.putIfAbsent(needLockKey, String.format(errorMsgFmt, ""));
                }
            }
        }
    }

    /**
     * 尝试加锁
     *
     * @param needLockKeys
     * @return
     */
    private boolean tryLock(Set<String> needLockKeys) {
        // An empty set counts as success, which covers the case where every key was already held.
        if (needLockKeys.isEmpty()) {
            return true;
        }
        boolean lockSucess = false;
        Date curTime = TimeServiceHelper.now();
        try (TXHandle tx = TX.requiresNew()) {
            List<String> needLockKeysList = new ArrayList<>(needLockKeys);
            // Sorting gives every batch the same insertion order over shared keys.
            Collections.sort(needLockKeysList);
            List<Object[]> params = new ArrayList<>(16);
            for (String lockKey : needLockKeysList) {
                params.add(new Object[]{lockKey, oprationKey, curTime, Instance.getInstanceId()});
            }
            DB.executeBatch(new DBRoute("cal"), INSERT_SQL, params);
            //批量插入成功即全部加锁成功
            allLockSucessKeys.addAll(needLockKeys);
            lockSucess = true;
        } catch (Throwable e) {
            logger.info("DbBatchLock-尝试加锁失败==>{}" , e.getMessage());
            //加锁报错 返回失败
        }
        return lockSucess;
    }


    /**
     * 返回没有被锁定的key列表
     *
     * @param needLockKeys
     */
    private Set<String> removeHasLockKeys(Set<String> needLockKeys) {
        if (needLockKeys.isEmpty()) {
            return needLockKeys;
        }
        // Only rows for the requested keys are read. A key with no row is free and stays in the
        // set.
        QFilter keyF = new QFilter("id", QCP.in, needLockKeys);
        String selectFields = "id,lockop,locktime,instanceid";
        DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_db_lock", selectFields, keyF.toArray(), null);
        long curTime = TimeServiceHelper.now().getTime();
        //需要删除的过期锁定
        Set<String> expireKeys = new HashSet<>(16);
        for (Row row : dataSet) {
            String curLockKey = row.getString("id");
            Date curLockTimeDate = row.getDate("locktime");
            String instanceId = row.getString("instanceId");
            String curLockOp = row.getString("lockop");
            long curLockTime = curLockTimeDate.getTime();
            //如果过期了 或者对应的实例已经下线了 清除锁数据
            boolean isCurLockSucess = isExpire(curTime, curLockTime)
                    || ((this.isCheckAlive && StringUtils.isNotEmpty(instanceId)) && !LivingServiceUtils.isInstanceAlive(instanceId));
            if (isCurLockSucess) {
                //过期的锁定
                expireKeys.add(curLockKey);
            } else {
                //作为已经加锁的数据
                ActionEnum actionEnum = ActionEnum.getEnum(curLockOp);
                String mutOpName = "";
                if (actionEnum != null) {
                    mutOpName = actionEnum.getDesc();
                }
                this.lockFailIdMsgMap.put(curLockKey, String.format(errorMsgFmt, mutOpName));
            }
        }
        // Removes every key with a recorded failure, including keys recorded by earlier calls.
        // Freed rows are deleted afterwards without the instance filter.
        needLockKeys.removeAll(this.lockFailIdMsgMap.keySet());
        releaseDbLock(expireKeys, false);
        return needLockKeys;

    }

    /**
     * 执行解锁过期keys
     *
     * @param expireKeys
     * @param isOwn true for keys this lock inserted: their rows are deleted only while they still
     *              carry this instance's id, as after expiry another instance may have taken them.
     */
    private void releaseDbLock(Set<String> expireKeys, boolean isOwn) {
        if (expireKeys.size() < 1) {
            return;
        }

        List<String> expireKeysList = new ArrayList<>(expireKeys);
        Lists.partition(expireKeysList, DEL_BATCH).forEach(tmpList -> {
            try (TXHandle tx = TX.requiresNew()) {
                // Each chunk's ids are sorted and then deleted in a new transaction of their own.
                Collections.sort(tmpList);
                QFilter delIdF = new QFilter("id", QCP.in, tmpList);
                if (isOwn) {
                    delIdF.and("instanceid", QCP.equals, Instance.getInstanceId());
                }
                DeleteServiceHelper.delete("cal_db_lock", delIdF.toArray());
            }
        });
    }

}
