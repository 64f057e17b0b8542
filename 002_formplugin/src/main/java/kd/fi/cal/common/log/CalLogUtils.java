/*
 * Builds costing log entries for the current user and time and saves each as a new record of the
 * entity the entry names.
 */
package kd.fi.cal.common.log;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 核算业务日志：记录操作人、时间、组织、操作名称及描述
 */
public class CalLogUtils {

    /**
     * 构建日志，操作人为当前用户，操作时间为当前时间
     *
     * @param entityName 日志所属业务对象
     * @param opName 操作名称
     * @param description 操作描述
     * @param orgId 组织，0表示未指定
     */
    public static CalLogInfo buildCalAppLog(String entityName, String opName, String description, long orgId) {
        CalLogInfo logInfo = new CalLogInfo();
        logInfo.setBizObjID(entityName);
        logInfo.setOpName(opName);
        logInfo.setOpDescription(description);
        logInfo.setOrgID(orgId);
        // The request context's user id string is parsed, so a non-numeric id throws
        // NumberFormatException.
        logInfo.setUserID(Long.parseLong(RequestContext.get().getUserId()));
        logInfo.setOpTime(TimeServiceHelper.now());
        return logInfo;
    }

    /**
     * 保存为日志所属业务对象的一条记录
     */
    public static void addLog(CalLogInfo logInfo) {
        // The target entity must define opname, opdescription, org, user and optime.
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(logInfo.getBizObjID());
        log.set("opname", logInfo.getOpName());
        log.set("opdescription", logInfo.getOpDescription());
        // Org 0 is written as null, so the org field stays empty.
        log.set("org", logInfo.getOrgID() == 0L ? null : logInfo.getOrgID());
        log.set("user", logInfo.getUserID());
        log.set("optime", logInfo.getOpTime());
        // Each call saves at once; there is no batching.
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
