/*
 * Declares reversing write-off records from their ids, dates and a reason into a Long-to-Long map,
 * and a rollback that takes such end periods.
 */
package kd.fi.cal.mservice.api;

import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * 核销记录冲销服务
 */
public interface CalChargeOffService {

    Map<Long, Long> chargeOffWriteRecord(Set<Long> srcWriteOffRecordIds, Date bizDate, Date bookedDate, Date chargeOffDate, String chargeOffReason);

    void chargeOffWriteRecord4RollBack(Set<Long> srcWriteOffRecordIds, Map<Long, Long> writeOffEndPeriodMap);
}
