package kd.fi.cal.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/**
 * 按编码规则取单据编号
 */
public class BillNoHelper {

    /**
     * The next number of the entity's coding rule for a new, empty bill; null or empty when the
     * entity has no coding rule.
     */
    public String getBillNo(String entityNumber) {
        return getBillNo(entityNumber, BusinessDataServiceHelper.newDynamicObject(entityNumber), null);
    }

    /**
     * The next number of the entity's coding rule for the filled bill of the org; null or empty when
     * the entity has no coding rule.
     */
    public static String getBillNo(String entityNumber, DynamicObject bill, String orgId) {
        return CodeRuleServiceHelper.getNumber(entityNumber, bill, orgId);
    }
}
