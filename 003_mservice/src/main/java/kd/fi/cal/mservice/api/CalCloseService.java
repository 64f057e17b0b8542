/*
 * Declares lookups of close dates by owner or accounting org, and of period start dates by owner.
 */
package kd.fi.cal.mservice.api;

import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * 提供库存关账信息的接口
 */
public interface CalCloseService {

    Map<String, Map<Long, Object[]>> getOwnerCloseDate(Set<Long> ownerIds);

    Map<Long, Date> getAcctOrgCloseDate(Set<Long> acctOrgIds);

    Map<Long, Object[]> getAcctPeriodStartDate(Set<Long> ownerIds);
}
