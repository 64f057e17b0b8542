/*
 * Consumes a message that turns on multi-factory accounting for an accounting org and, if every
 * cost account of that org passes a storage-org check, replaces the org-wide cost-type rows with
 * one row per storage org. A first pass over the cost accounts only validates and logs. The second
 * pass, run only when none failed, batches an update that closes the org-wide rows and builds new
 * rows for storage orgs that have none. The message is acknowledged in every case, including early
 * returns and failures.
 */
package kd.fi.cal.mservice.mq;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.helper.WriteLogHelper;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.common.util.DateUtils;

/**
 * 成本类型与核算组织关系同步多工厂核算状态服务-消费者
 *
 */
public class OpenMulFactoryMsgConsumer implements MessageConsumer {
    private static final Log logger = LogFactory.getLog(OpenMulFactoryMsgConsumer.class);

    /**
     * Parameters in order: new invalid date, cost account id, accounting org id, default effective
     * date, default invalid date, storage org id; so only the row still holding both default dates
     * and storage org 0 is closed.
     */
    private static final String UPDATE_SQL = "update t_cal_costtypeorg set finvaliddate=? where fcostaccountid=? and fcalorgid=? and feffectdate=? and finvaliddate=? and fstorageorgunitid=?";


    @Override
    public void onMessage(Object message, String tag, boolean redelivered, MessageAcker acker) {

        logger.info("OpenMulFactoryMsgConsumer-开始消费消息");

        try {
            // The message must be a Map carrying "orgId" and a JSON string under "data"; any
            // missing part ends handling quietly, and the finally block still acks.
            Map<String, Object> paramMap = (Map<String, Object>) message;

            if (null == paramMap) {
                return;
            }
            Object orgId = paramMap.get("orgId");
            if (null == orgId) {
                return;
            }
            Object data = paramMap.get("data");
            if (null == data) {
                return;
            }

            Map<String, Object> dataMap = (Map<String, Object>) JSONObject.parseObject(String.valueOf(data), Map.class);
            if (null == dataMap || !dataMap.containsKey("multifactoryaccount")) {
                return;
            }
            // The flag must be present and true; false leaves the cost-type rows untouched, and a
            // value that is not a Boolean throws and is logged by the catch.
            boolean multifactoryaccount = (boolean) dataMap.get("multifactoryaccount");
            if (!multifactoryaccount) {
                return;
            }

            QFilter costAccountFilter = new QFilter("calorg", "=", orgId);

            DynamicObjectCollection costAccounts = QueryServiceHelper.query("cal_bd_costaccount", "id,calorg,costtype",
                    costAccountFilter.toArray());

            boolean errorFlag = false;

            for (DynamicObject dynamicObject : costAccounts) {
                Long calorgid = dynamicObject.getLong("calorg");
                // An org holding the checked org function passes; otherwise it passes only if it
                // has storage org units. A failing org is logged by name, which stays null when
                // the org cannot be loaded.
                boolean storageorgflag = OrgUnitServiceHelper.checkOrgFunction(calorgid, "05");
                if (!storageorgflag) {
                    List<Long> orgList = OrgHelper.getStorageOrgUnitByCalOrg(calorgid);
                    if (null != orgList && orgList.size() != 0) {
                        continue;
                    }

                    DynamicObject org = BusinessDataServiceHelper.loadSingle(calorgid, "bos_org");
                    String name = null;
                    if (org != null) {
                        name = org.getString("name");
                    }

                    String msg = String.format(ResManager.loadKDString("“%1$s”核算组织“多工厂核算”修改失败，核算组织不存在对应的库存组织。", "CalCosttypeOrgRelationSynMultifactoryOp_0", "fi-cal-mservice"), name);

                    WriteLogHelper.writeInfoLog(logger, "OpenMulFactoryMsgConsumer：" + msg);
                    // One failure blocks writes for every cost account in the message, not only
                    // the failing one.
                    errorFlag = true;
                }
            }

            if (!errorFlag) {
                List<Object[]> updateList = new ArrayList(16);
                List<DynamicObject> insertList = new ArrayList(16);

                Date nowTime = TimeServiceHelper.now();
                for (DynamicObject dynamicObject : costAccounts) {
                    Long costaccountId = dynamicObject.getLong("id");
                    Long calorgid = dynamicObject.getLong("calorg");

                    QFilter filter = new QFilter("costaccount", "=", costaccountId);
                    filter.and("calorg", "=", calorgid);

                    // Cost accounts with no cost-type row for this org are skipped: there is no
                    // row to close and no cost type to copy.
                    DynamicObject[] infos = BusinessDataServiceHelper.load("cal_bd_costtypeorg", "costtype", filter.toArray());
                    if (null == infos || infos.length == 0) {
                        continue;
                    }

                    // Every closed row gets the same nowTime as its invalid date.
                    updateList.add(new Object[]{nowTime, costaccountId, calorgid,
                            DateUtils.getDateByInt(2000, 0, 1, 0, 0, 0),
                            DateUtils.getDateByInt(2999, 11, 31, 23, 59, 59), 0L});

                    List<Long> orgList = OrgHelper.getStorageOrgUnitByCalOrg(calorgid);
                    for (Long storageorgid : orgList) {
                        QFilter qFilter = new QFilter("costaccount", "=", costaccountId);
                        qFilter.and("calorg", "=", calorgid);
                        qFilter.and("storageorgunit", "=", storageorgid);

                        DynamicObject[] reInfo = BusinessDataServiceHelper.load("cal_bd_costtypeorg", "id", qFilter.toArray());
                        // A storage org that already has a row for this cost account and org is
                        // not inserted again, so processing the same message twice adds no
                        // duplicates.
                        if (reInfo != null && reInfo.length > 0)
                            continue;

                        DynamicObject info = BusinessDataServiceHelper.newDynamicObject("cal_bd_costtypeorg");
                        info.set("costaccount", costaccountId);
                        info.set("calorg", calorgid);
                        info.set("storageorgunit", storageorgid);
                        // The cost type is copied from the first existing row for this cost
                        // account and org.
                        info.set("costtype", infos[0].getDynamicObject("costtype").getPkValue());
                        info.set("bizstatus", "1");
                        info.set("confirmdate", nowTime);
                        info.set("effectdate", DateUtils.getDateByInt(2000, 0, 1, 0, 0, 0));
                        info.set("invaliddate", DateUtils.getDateByInt(2999, 11, 31, 23, 59, 59));

                        insertList.add(info);
                    }
                }
                if (updateList.size() > 0) {
                    // The batch update runs before the new rows are saved; an exception from
                    // either is caught below and only logged.
                    DB.executeBatch(CommonUtils.getCalDBRouteKey(), UPDATE_SQL, updateList);
                }
                if (insertList.size() > 0) {
                    SaveServiceHelper.save(insertList.toArray(new DynamicObject[insertList.size()]));
                }

                return;
            }

        } catch (Exception e) {
            // The error text is cut to a length limit and not rethrown; the finally block then
            // acks the message anyway.
            logger.error("OpenMulFactoryMsgConsumer：" + CommonUtils.getLogMessage(e, 1000));
        } finally {
            acker.ack(tag);
        }
    }
}
