package kd.fi.cal.mservice.api;

import java.util.Map;
import java.util.Set;

/**
 * 提供给业务对账使用的接口
 */
public interface CalAccount4FrmService {

    /**
     * @param paramMap billType、org、period、billIds
     * @return 对账数据的缓存id
     */
    Set<String> getAccountDapDataSetCacheId(Map<String, Object> paramMap);
}
