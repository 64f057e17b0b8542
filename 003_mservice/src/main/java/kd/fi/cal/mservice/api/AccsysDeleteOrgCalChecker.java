package kd.fi.cal.mservice.api;

/**
 * 核算体系删除组织前置校验
 */
public interface AccsysDeleteOrgCalChecker {

    /**
     * @return 不允许删除时返回提示信息，否则返回空串
     */
    String checkOrgDelete(Long accsysId, Long orgId);
}
