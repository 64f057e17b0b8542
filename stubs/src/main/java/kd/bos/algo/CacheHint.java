// Stand-in for the platform class kd.bos.algo.CacheHint: options for DataSet.cache; cached rows stay in memory for the run, so the timeout has no effect.
package kd.bos.algo;

import java.util.concurrent.TimeUnit;

public class CacheHint {
    public void setTimeout(long timeout, TimeUnit unit) {
    }
}
