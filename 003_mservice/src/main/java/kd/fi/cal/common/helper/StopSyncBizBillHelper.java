/*
 * Filters bills, just before their cost sync, down to those whose status still matches the
 * operation. Each bill that is dropped is logged together with the app id, the service type and
 * the action.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cal.common.enums.ActionEnum;

/**
 * 停止同步业务单据：异步处理前单据状态已与操作不符的单据不再同步核算——审核时单据已不是已审核，
 * 反审核时单据仍是已审核。未带单据状态的单据照常同步。
 */
public class StopSyncBizBillHelper {

    private static final Log logger = LogFactory.getLog(StopSyncBizBillHelper.class);
    private static final String AUDITED = "C";

    private final String appId;

    /**
     * @param appId 业务单据所属应用
     */
    public StopSyncBizBillHelper(String appId) {
        this.appId = appId;
    }

    /**
     * @return 需继续同步的单据
     */
    public DynamicObject[] doStop4Inv(String actionName, Map params, DynamicObject[] bizBills, String serviceType) {
        // Null input gives null back, not an empty array, so callers must check for it.
        if (bizBills == null) {
            return null;
        }
        boolean isAudit = ActionEnum.AUDIT.getValue().equals(actionName);
        List<DynamicObject> syncBills = new ArrayList<>(bizBills.length);
        for (DynamicObject bizBill : bizBills) {
            // Bills whose entity has no billstatus property are always kept.
            boolean hasStatus = bizBill.getDataEntityType().getProperties().containsKey("billstatus");
            // The bill is kept when "is audit" equals "is audited". For example, audit with status
            // "C" keeps the bill; unaudit with status "C" drops it; unaudit with status "A" keeps
            // it.
            if (!hasStatus || isAudit == AUDITED.equals(bizBill.getString("billstatus"))) {
                syncBills.add(bizBill);
            } else {
                logger.info(appId + "单据停止同步核算，服务类型：" + serviceType + "，操作：" + actionName + "，单据id：" + bizBill.getPkValue());
            }
        }
        return syncBills.toArray(new DynamicObject[0]);
    }
}
