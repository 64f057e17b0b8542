// Stand-in for the platform class kd.bos.threads.ThreadPools: runs the task at once on the calling thread (so the
// request context is the caller's); as on a pool thread, a failure of the task is logged and not passed on.
package kd.bos.threads;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ThreadPools {

    private static final Log logger = LogFactory.getLog(ThreadPools.class);

    public static void executeOnceIncludeRequestContext(String poolName, Runnable task) {
        try {
            task.run();
        } catch (RuntimeException e) {
            logger.error(poolName, e);
        }
    }
}
