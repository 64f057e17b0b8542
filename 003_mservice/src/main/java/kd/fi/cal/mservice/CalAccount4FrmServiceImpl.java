/*
 * Returns the cache id of a reconciliation data set for the bill type, organisation, period and
 * bill ids in a parameter map. getAccountDapDataSetCacheId throws a business exception for an
 * empty map or a missing type, organisation or period. Without bill ids it returns the empty data
 * set's cache id. Otherwise billType selects a cost-record builder or an adjustment and
 * standard-cost-difference builder, and any other type falls back to
 * AbstractAccount4Frm.getCacheId with the raw map.
 */
package kd.fi.cal.mservice;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cal.business.account.AbstractAccount4Frm;
import kd.fi.cal.business.account.AdjustStdDiffAccount4Frm;
import kd.fi.cal.business.account.CostRecordAccount4Frm;
import kd.fi.cal.mservice.api.CalAccount4FrmService;

/**
 * 提供给业务对账使用的接口
 */
public class CalAccount4FrmServiceImpl implements CalAccount4FrmService {
    /**
     * 记录日志对象
     */
    private static final Log logger = LogFactory.getLog(CalAccount4FrmService.class);

    @Override
    public Set<String> getAccountDapDataSetCacheId(Map<String, Object> paramMap) {
        //1.传参校验
        logger.info(String.valueOf(paramMap));
        if (paramMap == null || paramMap.isEmpty()) {
            logger.error("核算对账接口传入数据为空，传入数据为：" + paramMap);
            String msg = ResManager.loadKDString("核算对账接口传入数据为空，传入数据为：【%1$s】", "CalAccount4FrmServiceImpl_0", "fi-cal-mservice", new Object[0]);
            msg = String.format(msg, paramMap);
            throw new KDBizException(msg);
        }
        // The values are read with casts, so "billType" must be a String, "org" and "period" Long
        // values and "billIds" a Set. Another type, such as an Integer period, throws
        // ClassCastException here instead of the business exception below.
        String billType = (String) paramMap.get("billType");
        Long orgId = (Long) paramMap.get("org");
        Long periodId = (Long) paramMap.get("period");
        Set<Long> billIds = (Set<Long>) paramMap.get("billIds");
        if (billType == null || orgId == null || periodId == null) {
            logger.error("核算对账接口传入数据有误，传入数据为：" + paramMap);
            String msg = ResManager.loadKDString("核算对账接口传入数据有误，传入数据为：【%1$s】", "CalAccount4FrmServiceImpl_1", "fi-cal-mservice", new Object[0]);
            msg = String.format(msg, paramMap);
            throw new KDBizException(msg);
        }
        // Empty or absent bill ids are not treated as an error: they are logged and answered with
        // the empty data set's cache id.
        if (billIds == null || billIds.isEmpty()) {
            logger.error("核算对账接口传入数据为空，传入数据为：" + paramMap);
            return AbstractAccount4Frm.getEmptyDataSetCacheId();
        }

        //2.查数并缓存
        AbstractAccount4Frm data4Frm = null;
        if ("cal_costrecord_subentity".equals(billType) || "cal_costrecord".equals(billType)) {
            data4Frm = new CostRecordAccount4Frm(paramMap);
        } else if ("cal_costadjust_subentity".equals(billType) || "cal_stdcostdiffbill".equals(billType) || "cal_costadjustbill".equals(billType)) {
            data4Frm = new AdjustStdDiffAccount4Frm(paramMap);
        }
        if (data4Frm == null) {
            return AbstractAccount4Frm.getCacheId(paramMap);
        }
        return data4Frm.getCacheId();
    }
}
