/*
 * Locks a batch of bills in Redis before they are processed, so that two runs of the same action
 * cannot work on the same bill at once. The constructor builds one lock key per distinct bill
 * primary key under the action name. lock() tries to take all of the keys and turns each failed
 * key into a locked-type ErrorMsg. close() must follow every lock(), which is why the class is
 * AutoCloseable and suits try-with-resources.
 */
package kd.fi.cal.business.service;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cal.business.process.ErrorMsg;
import kd.fi.cal.common.lock.RedisBatchLock;

/**
 * 核算处理单据锁：以单据id为锁标识、操作为锁操作加锁，关闭时释放本次取得的锁
 */
public class SyncLockHelper implements AutoCloseable {

    /**
     * Expiry handed to RedisBatchLock together with the action name.
     */
    private static final int EXPIRE_MINUTES = 15;

    private final RedisBatchLock batchLock;

    public SyncLockHelper(String actionName, DynamicObject[] bills) {
        // A set, so bills that share a primary key end up as one lock key. A null array throws at
        // the loop below.
        Set<String> lockKeys = new HashSet<>(16);
        for (DynamicObject bill : bills) {
            lockKeys.add(String.valueOf(bill.getPkValue()));
        }
        batchLock = new RedisBatchLock(actionName, EXPIRE_MINUTES);
        batchLock.setLockKeys(lockKeys);
    }

    /**
     * @return 加锁失败的单据及提示，全部成功时为空
     */
    public List<ErrorMsg> lock() {
        batchLock.lock();
        List<ErrorMsg> errors = new ArrayList<>(16);
        // The keys are turned back into bill ids through their text, so "1001" becomes 1001L. A
        // key that is not a decimal long makes Long.valueOf throw.
        for (Map.Entry<Object, String> failIdMsg : batchLock.getLockFailIdMsgMap().entrySet()) {
            errors.add(new ErrorMsg(Long.valueOf(failIdMsg.getKey().toString()), ErrorMsg.TYPE_LOCKED, failIdMsg.getValue()));
        }
        return errors;
    }

    @Override
    public void close() {
        batchLock.close();
    }
}
