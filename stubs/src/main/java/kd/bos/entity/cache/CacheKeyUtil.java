// Stand-in for the platform class kd.bos.entity.cache.CacheKeyUtil: cache key parts of the current request.
package kd.bos.entity.cache;

import kd.bos.context.RequestContext;

public class CacheKeyUtil {

    /** The account of the current request: its tenant. */
    public static String getAcctId() {
        return RequestContext.get().getTenantId();
    }
}
