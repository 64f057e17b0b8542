/*
 * Declares running fee sharing on loaded records or on record ids.
 */
package kd.fi.cal.mservice.api;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 新费用分摊服务
 */
public interface CalNewFeeShareService {

    void execute(List<DynamicObject> feeShareRecords);

    void execute4Ids(Set<Long> feeShareRecordIds);
}
