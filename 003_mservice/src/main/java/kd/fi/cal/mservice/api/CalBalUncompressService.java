package kd.fi.cal.mservice.api;

import java.util.Collection;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 余额明细（解压）服务
 */
public interface CalBalUncompressService {

    /**
     * @return 余额明细数据的缓存id
     */
    String getBalancDataSetDetail(boolean withNamenum, boolean withStdData, Collection<String> otherFields, List<QFilter> qFilters);
}
