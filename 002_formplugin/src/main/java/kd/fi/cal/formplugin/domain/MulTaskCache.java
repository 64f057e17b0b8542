package kd.fi.cal.formplugin.domain;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;

/**
 * 一次页面操作拆分出的多个后台任务共享的缓存：各批次在此登记执行结果
 */
public class MulTaskCache {

    private static final IAppCache CACHE = AppCache.get("cal");

    /**
     * 批次结果的缓存键，如 "1700000000000#batchmsg"
     */
    private final String batchMsgKey;

    public MulTaskCache(String pageOpTime) {
        this.batchMsgKey = pageOpTime + "#batchmsg";
    }

    /**
     * 登记批次结果：键为批次标识，值为结果信息；同一批次再次登记时覆盖
     */
    @SuppressWarnings("unchecked")
    public void setBatchMsg(String batchKey, String msg) {
        // The batches of one operation run in parallel; the read-modify-write of the shared map is
        // kept from interleaving.
        synchronized (MulTaskCache.class) {
            Map<String, Object> batchMsgs = CACHE.get(batchMsgKey, Map.class);
            Map<String, Object> newBatchMsgs = batchMsgs == null ? new HashMap<>(16) : new HashMap<>(batchMsgs);
            newBatchMsgs.put(batchKey, msg);
            CACHE.put(batchMsgKey, newBatchMsgs);
        }
    }
}
