/*
 * Plain holder that carries one costing log entry from CalLogUtils.buildCalAppLog to addLog:
 * target entity, operation name and description, org, user and time. It has no behavior of its
 * own.
 */
package kd.fi.cal.common.log;

import java.util.Date;

/**
 * 核算业务日志信息
 */
public class CalLogInfo {

    /**
     * 日志所属业务对象
     */
    private String bizObjID;
    private String opName;
    private String opDescription;
    /**
     * Zero means no organization; addLog then leaves the org field empty.
     */
    private long orgID;
    private long userID;
    /**
     * Filled with server time by buildCalAppLog.
     */
    private Date opTime;

    public String getBizObjID() {
        return bizObjID;
    }

    public void setBizObjID(String bizObjID) {
        this.bizObjID = bizObjID;
    }

    public String getOpName() {
        return opName;
    }

    public void setOpName(String opName) {
        this.opName = opName;
    }

    public String getOpDescription() {
        return opDescription;
    }

    public void setOpDescription(String opDescription) {
        this.opDescription = opDescription;
    }

    public long getOrgID() {
        return orgID;
    }

    public void setOrgID(long orgID) {
        this.orgID = orgID;
    }

    public long getUserID() {
        return userID;
    }

    public void setUserID(long userID) {
        this.userID = userID;
    }

    public Date getOpTime() {
        return opTime;
    }

    public void setOpTime(Date opTime) {
        this.opTime = opTime;
    }
}
