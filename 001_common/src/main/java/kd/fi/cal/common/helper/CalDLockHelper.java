/*
 * Defers closing a batch of distributed locks until the current transaction ends.
 */
package kd.fi.cal.common.helper;

import java.util.List;

import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.dlock.DLock;

public class CalDLockHelper {
    /**
     * 在事务结束后尝试释放锁列表
     *
     * @param locks 锁列表
     */
    public static void releaseLockAfterTxEnd(List<DLock> locks) {
        CommitListener commitListener = new CommitListener() {
            @Override
            public void onEnded(boolean rollbacked) {
                for (DLock lock : locks) {
                    if (lock != null) {
                        lock.close();
                    }
                }
            }
        };
        TX.addCommitListener(commitListener);
    }
}
