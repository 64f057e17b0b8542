package kd.fi.cal.mservice.api;

import java.util.Collection;
import java.util.Map;

/**
 * 重新同步校验服务
 */
public interface IReSyncService {

    /**
     * @return 不允许重新同步的单据id及原因
     */
    Map<Long, String> check(String formId, Collection<Long> bizBillIds, Map params);
}
