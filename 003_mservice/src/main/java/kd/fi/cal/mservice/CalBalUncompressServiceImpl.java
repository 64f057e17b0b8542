/*
 * Passes the flags, extra fields and filters straight to BalanceUncompressHelper, then logs and
 * returns the cache id of the uncompressed balance detail it produces.
 */
package kd.fi.cal.mservice;

import java.util.Collection;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.cal.business.balance.BalanceUncompressHelper;
import kd.fi.cal.mservice.api.CalBalUncompressService;

public class CalBalUncompressServiceImpl implements CalBalUncompressService {
    private static Log log = LogFactory.getLog(CalBalUncompressServiceImpl.class);

    @Override
    public String getBalancDataSetDetail(boolean withNamenum, boolean withStdData, Collection<String> otherFields, List<QFilter> qFilters) {
        String cacheId = BalanceUncompressHelper.getBalancDataSetDetailByCache(withNamenum, withStdData, otherFields, qFilters);
        log.info("getBalancDataSetDetail：" + cacheId);
        return cacheId;
    }
}
