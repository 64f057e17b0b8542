/*
 * Runs outsourced material write-off again for the bills behind a set of cost records.
 * autoMatWriteOffBatchSyc narrows the caller's cost-record filter to the two outsourced inbound
 * entities and groups the business bill ids by entity. It then loads the bills in batches and
 * hands each batch to the cal service.
 */
package kd.fi.cal.business.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.common.collect.Lists;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.helper.SyncSimpleDycHelper;

/**
 * 核算处理重新执行
 */
public class CalProcessReExcuteHandle {

    /**
     * 委外材料核销涉及的委外入库单
     */
    private static final String[] MAT_WRITEOFF_ENTITYS = {"im_mdc_ominbill", "im_ospurinbill"};

    private static final int BATCH_SIZE = 100;

    /**
     * 重新执行委外材料核销：范围内已审核核算成本记录的委外入库单，按每批100张同步调用存货核算服务
     *
     * @param costRecordFilter 核算成本记录范围
     */
    public void autoMatWriteOffBatchSyc(QFilter costRecordFilter) {
        // and() below is applied to this copy, not to costRecordFilter.
        QFilter filter = costRecordFilter.copy();
        filter.and(new QFilter("bizentityobject", "in", MAT_WRITEOFF_ENTITYS));
        Map<String, Set<Long>> entityBillIdsMap = new HashMap<>(4);
        for (DynamicObject costRecord : QueryServiceHelper.query("cal_costrecord", "bizentityobject,bizbillid", filter.toArray())) {
            // The set drops a bill id that appears on several cost records.
            entityBillIdsMap.computeIfAbsent(costRecord.getString("bizentityobject"), k -> new HashSet<>(16))
                    .add(costRecord.getLong("bizbillid"));
        }
        SyncSimpleDycHelper simpleDycHelper = new SyncSimpleDycHelper();
        for (Map.Entry<String, Set<Long>> entityBillIds : entityBillIdsMap.entrySet()) {
            // Example: 250 bills of one entity go out as calls of 100, 100 and 50; bills of
            // different entities never share a call.
            for (List<Long> billIds : Lists.partition(new ArrayList<>(entityBillIds.getValue()), BATCH_SIZE)) {
                DynamicObject[] bills = simpleDycHelper.getSimpleBillDycs(entityBillIds.getKey(), new HashSet<>(billIds));
                // Calls run one after another in this loop, with each batch loaded just before its
                // call.
                DispatchServiceHelper.invokeBizService("fi", "cal", "CalBizService", "doServiceSync",
                        new Object[]{ActionEnum.MATERIALWRITEOFF.getValue(), null, bills});
            }
        }
    }
}
