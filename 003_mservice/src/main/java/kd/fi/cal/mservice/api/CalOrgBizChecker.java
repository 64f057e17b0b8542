package kd.fi.cal.mservice.api;

/**
 * 组织取消核算职能前置校验
 */
public interface CalOrgBizChecker {

    /**
     * @return 存在业务数据时返回提示信息，否则返回空串
     */
    String checkBizClear(long orgId);
}
