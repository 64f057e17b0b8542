/*
 * Saves and audits cost adjustment bills rebuilt from serialized field maps in the task
 * parameters, then notifies the requesting user through the message center. execute parses the ids
 * and takes a distributed lock per org and cost account. It rebuilds the bills and calls
 * createAndCollectId to assign fresh ids and record which entries belong to which bill.
 * insertCostAdjustBill saves the batch and delegates to doAuditOperation, which audits the bills
 * and fills a map of failed entry ids per bill. If any entry fails, the first transaction is
 * rolled back and a second one resubmits only the bills and entries that passed; the notification
 * text set along the way is sent in the finally block.
 */
package kd.fi.cal.formplugin.summary;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.fi.cal.common.enums.SumTypeEnum;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.IDGenerator;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.util.DynamicObjectUtils;

public class ExceExportBillTask extends AbstractTask {

    private String sumType;
    /**
     * Prefix of the distributed lock key; execute appends calorgId and costaccountId directly, so
     * org 12 and account 345 give "fi-cal-excebalancesumlist12345".
     */
    private String DLOCK_KEY = "fi-cal-excebalancesumlist";
    private static final Log logger = LogFactory.getLog(ExceExportBillTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // The start time is used only for the elapsed-time log lines after each pass.
        long startTime = TimeServiceHelper.now().getTime();
        // sumType is kept as instance state because doAuditOperation reads it later to decide
        // whether to set checkBalQtyAmtDc.
        this.sumType = (String) params.get("sumType");
        // 当前用户id
        Object userIdValue = params.get("userId");
        // A missing userId, calorgId or costaccountId falls back to "0" and parses to 0. A
        // non-numeric value makes Long.parseLong throw before the try block is entered, so no
        // message is sent in that case.
        String userIdStr = userIdValue == null ? "0" : userIdValue.toString();
        long userId = Long.parseLong(userIdStr);
        // 组织id
        Object calorgIdValue = params.get("calorgId");
        String calorgIdStr = calorgIdValue == null ? "0" : calorgIdValue.toString();
        long calorgId = Long.parseLong(calorgIdStr);
        // 成本账簿id
        Object costaccountIdValue = params.get("costaccountId");
        String costaccountIdStr = costaccountIdValue == null ? "0" : costaccountIdValue.toString();
        long costaccountId = Long.parseLong(costaccountIdStr);

        // 消息类
        MessageInfo msgInfo = new MessageInfo();
        List<Long> userList = new ArrayList<>();
        userList.add(userId);
        // The notification goes only to the requesting user, through the message-center channel.
        msgInfo.setUserIds(userList);
        msgInfo.setNotifyType(MessageChannels.MC.getNumber());
        msgInfo.setTitle(ResManager.loadKDString("期末余额汇报表", "ExceExportBillTask_3", "fi-cal-formplugin", new Object[0]));
        // The cost account name fills the default content, which reports full success; the failure
        // paths below overwrite it.
        DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "id,name", new QFilter("id", "=", costaccountId).toArray());
        String content = String.format(ResManager.loadKDString("成本账簿“%1$s”出单全部成功。", "ExceExportBillTask_0", "fi-cal-formplugin", new Object[0]), costAccount.getString("name"));
        msgInfo.setContent(content);

        String shortErrorShow = "";
        // The lock is scoped to one calculation org and cost account, so exports for other
        // accounts are not blocked.
        String key = DLOCK_KEY + calorgId + costaccountId;
        try (DLock lock = DLock.create(key, "fi-cal-excebalancesumlist-exportbill");) {
            // tryLock does not wait. A second export on the same org and account fails at once
            // with a busy message, which the outer KDBizException handler turns into the
            // notification content.
            boolean isLockSuccess = lock.tryLock();
            if (!isLockSuccess) {
                throw new KDBizException(ResManager.loadKDString("正在进行出单操作，请稍后再试。", "ExceExportBillTask_4", "fi-cal-formplugin", new Object[0]));
            }
            List<DynamicObject> costAdjustBillList = new ArrayList<>(16);
            boolean costElementByCostAccount = false;
            // The detail-level entity with subentryentity is used only when the new balance model
            // is on and the cost account's parameter keeps cost elements per account. Otherwise
            // the plain adjustment bill entity with entryentity is used.
            boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
            if (isNewBalance) {
                costElementByCostAccount = ParamsHelper.getCostElementByCostAccount(costaccountId);
            }
            String costAdj;
            String[] costAdjEntryDetail;
            if (costElementByCostAccount) {
                costAdj = "cal_costadjust_subentity";
                costAdjEntryDetail = new String[]{"subentryentity"};
            } else {
                costAdj = "cal_costadjustbill";
                costAdjEntryDetail = new String[]{"entryentity"};
            }
            // The chosen entity's field set and entry names are given to mapsToDycs to rebuild
            // DynamicObjects from the JSON maps in the costAdjustBillList parameter.
            Set<String> costAdjustHeadField = new HashSet<>(EntityMetadataCache.getDataEntityType(costAdj).getAllFields().keySet());
            List<Map<String, Object>> billFieldValueMaps = SerializationUtils.fromJsonString((String) params.get("costAdjustBillList"), List.class);
            Object[] costAdjustBillLists = DynamicObjectUtils.mapsToDycs(billFieldValueMaps, costAdj, costAdjustHeadField, costAdjEntryDetail);
            for (Object adjustBillList : costAdjustBillLists) {
                costAdjustBillList.add((DynamicObject) adjustBillList);
            }
            // balanceids is passed through to the audit operation. An empty id list or an empty
            // bill list stops the task with shortErrorShow, which becomes the notification text.
            List<Object> balanceids = (List<Object>) params.get("balanceids");
            if (balanceids.size() == 0 || costAdjustBillList.size() == 0) {
                shortErrorShow = ResManager.loadKDString("出单失败，选中数据未生成成本调整单。", "ExceExportBillTask_5", "fi-cal-formplugin", new Object[0]);
                throw new KDBizException(shortErrorShow);
            }
            // 调整单id：调整单分录id
            Map<Long, Set<Long>> adjustIdAndEntryId = new HashMap<>(32);
            // 调整单分录id:调整单分录明细id
            Map<Long, Set<Long>> adjustEntryIdAndDetailId = new HashMap<>(32);
            // 调整单id：调整单分录id
            Map<Long, Set<Long>> adjustIdAndEntryIdFail = new HashMap<>(32);
            // 所有失败的都去除，都没审核成功了
            List<Long> totalFail = new ArrayList<>(16);
            // needRestart records that the first pass found failed entries and was rolled back. It
            // controls both the retry below and the final failure message.
            boolean needRestart = false;
            StringBuilder messageBuilder = new StringBuilder();
            // requiresNew lets the first save-and-audit pass commit or roll back on its own, apart
            // from any surrounding transaction.
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    // 第一个作用：插入数据库需要生成唯一id
                    // 第二个作用：定位单据，存到map里，方便后续操作
                    createAndCollectId(costAdjustBillList, adjustIdAndEntryId, adjustEntryIdAndDetailId, costElementByCostAccount);

                    // 保存并审核成本调整单
                    String paceOneErrMsg = insertCostAdjustBill(balanceids, costAdjustBillList, adjustIdAndEntryIdFail);
                    // Only the first pass's audit message is kept in messageBuilder for the final
                    // notification.
                    if (!StringUtils.isEmpty(paceOneErrMsg)) {
                        messageBuilder.append(paceOneErrMsg);
                    }
                    // 有没通过审核的单据
                    if (!adjustIdAndEntryIdFail.isEmpty()) {
                        // 如果有一条没通过，就全部回滚
                        // 把审核未通过的调整单记录下来，去除单据后再从新提交一次
                        for (Map.Entry<Long, Set<Long>> entry : adjustIdAndEntryId.entrySet()) {
                            // removeAll changes the sets inside adjustIdAndEntryId in place, so
                            // after this loop the map holds only entries that passed. Example:
                            // bill 100 with entries {1,2,3} and failures {2} keeps {1,3}; with
                            // failures {1,2,3} the set becomes empty and bill 100 goes into
                            // totalFail.
                            Long costAdjustId = entry.getKey();
                            Set<Long> total = entry.getValue();
                            Set<Long> fails = adjustIdAndEntryIdFail.get(costAdjustId);
                            if (fails != null) {
                                total.removeAll(fails);
                            }
                            // 所有单据审核失败的单据id
                            if (total.isEmpty()) {
                                totalFail.add(costAdjustId);
                            }
                        }
                        needRestart = true;
                        // The rollback discards every bill saved in this pass, including those
                        // that passed, so the retry can save them again under the same ids.
                        tx.markRollback();
                    }
                    logger.info("开始前耗时：" + (TimeServiceHelper.now().getTime() - startTime));
                } catch (Exception firstException) {
                    // Any error inside the pass rolls it back and is rethrown as KDBizException,
                    // which the outer handler logs and uses as the notification text.
                    String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(firstException);
                    logger.info("ExceExportBillTask first period : " + exceptionStackTraceMessage);
                    tx.markRollback();
                    throw new KDBizException(exceptionStackTraceMessage);
                } catch (Throwable firstThrowable) {
                    String message = firstThrowable.getMessage();
                    logger.info("ExceExportBillTask first period : " + message);
                    tx.markRollback();
                    throw new KDBizException(message);
                }
            }
            // Dropping bills whose entries all failed means the retry runs only if at least one
            // bill still has a passing entry.
            for (Long costAdjustId : totalFail) {
                adjustIdAndEntryId.remove(costAdjustId);
            }
            // 只有失败时重新执行一次，成功就不用执行了
            if (needRestart && !adjustIdAndEntryId.isEmpty()) {
                try (TXHandle tx1 = TX.requiresNew()) {
                    try {
                        // legalKeys is a live view of adjustIdAndEntryId's keys, already trimmed
                        // of the bills in totalFail.
                        Set<Long> legalKeys = adjustIdAndEntryId.keySet();
                        // 去除审核失败的分录后的单据
                        List<DynamicObject> legalCostAdjust = new ArrayList<>();
                        // The fail map is cleared so that it holds only the retry's audit result.
                        adjustIdAndEntryIdFail.clear();
                        // 校验是否通过的，插入失败的重试
                        for (DynamicObject dynamicObject : costAdjustBillList) {
                            long id = dynamicObject.getLong("id");
                            // Entries are removed in place from the same DynamicObjects used in
                            // the first pass, keeping only ids still listed in adjustIdAndEntryId.
                            // Bills whose id is not in legalKeys are left out of the retry.
                            DynamicObjectCollection entrys = dynamicObject.getDynamicObjectCollection("entryentity");
                            if (legalKeys.contains(id)) {
                                // 合法的分录
                                Set<Long> legalEntryIds = adjustIdAndEntryId.get(id);
                                Iterator<DynamicObject> iterator = entrys.iterator();
                                while (iterator.hasNext()) {
                                    DynamicObject curEntry = iterator.next();
                                    long curEntryId = curEntry.getLong("id");
                                    if (!legalEntryIds.contains(curEntryId)) {
                                        iterator.remove();
                                    }
                                }
                                legalCostAdjust.add(dynamicObject);
                            }
                        }
                        String legalMsg = null;
                        if (!legalCostAdjust.isEmpty()) {
                            legalMsg = insertCostAdjustBill(balanceids, legalCostAdjust, adjustIdAndEntryIdFail);
                        }
                        // Any audit message or failed entry from the retry rolls the second pass back too.
                        if (!StringUtils.isEmpty(legalMsg) || !adjustIdAndEntryIdFail.isEmpty()) {
                            tx1.markRollback();
                        }
                        logger.info("开始前耗时：" + (TimeServiceHelper.now().getTime() - startTime));
                    } catch (Exception restartException) {
                        String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(restartException);
                        logger.info("ExceExportBillTask second period : " + exceptionStackTraceMessage);
                        tx1.markRollback();
                        throw new KDBizException(exceptionStackTraceMessage);
                    } catch (Throwable restartThrowable) {
                        String message = restartThrowable.getMessage();
                        logger.info("ExceExportBillTask second period : " + message);
                        tx1.markRollback();
                        throw new KDBizException(message);
                    }
                }
            }
            // The failure text depends on needRestart alone, so it replaces the success text
            // whenever the first pass had a failed entry. Any first-pass audit message is appended
            // to it.
            if (needRestart) {
                String msg = String.format(ResManager.loadKDString("出单失败：成本调整单审核失败%1$s", "ExceExportBillTask_8", "fi-cal-formplugin", new Object[0]), messageBuilder.length() == 0 ? "" : messageBuilder.toString());
                String errMsg = msg;
                msgInfo.setContent(errMsg);
            }
        } catch (KDBizException e) {
            // This handler covers the busy lock, the empty input and both passes. shortErrorShow
            // is preferred when set, so the user sees the short text rather than a stack trace.
            logger.error("ExceExportBillTask error : ", e);
            String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(e);
            if (!StringUtils.isEmpty(shortErrorShow)) {
                msgInfo.setContent(shortErrorShow);
            } else {
                msgInfo.setContent(exceptionStackTraceMessage);
            }
            throw new KDBizException(exceptionStackTraceMessage);
        } catch (Exception e) {
            // Other exceptions and throwables are logged together with the full params and
            // rethrown unchanged, and their text becomes the notification.
            logger.error("ExceExportBillTask error : ", e);
            logger.info("ExceExportBillTask error param: {}", params);
            String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(e);
            msgInfo.setContent(exceptionStackTraceMessage);
            throw e;
        } catch (Throwable throwable) {
            logger.error("ExceExportBillTask error : ", throwable);
            logger.info("ExceExportBillTask error param: {}", params);
            String message = throwable.getMessage();
            msgInfo.setContent(message);
            throw throwable;
        } finally {
            // 发送消息中心
            MessageCenterServiceHelper.sendMessage(msgInfo);
        }
    }

    /**
     * 创建唯一的Id
     * @param costAdjustBillList       成本调整单
     * @param idAndEntryId             调整单id:调整单分录id
     * @param adjustEntryIdAndDetailId 调整单分录id:调整单分录明细id
     */
    private void createAndCollectId(Collection<DynamicObject> costAdjustBillList, Map<Long, Set<Long>> idAndEntryId, Map<Long, Set<Long>> adjustEntryIdAndDetailId, boolean costElementByCostAccount) {
        // cal_costadjustbill
        IDGenerator idCreator = new IDGenerator("cal_costadjustbill");
        // cal_costadjust_subentity
        IDGenerator entryIdCreator = new IDGenerator("cal_costadjust_subentity");
        // Ids come from separate generators per entity and are set before saving. This lets bill
        // and entry ids be matched later against the failed ids the audit reports. The detail
        // generator exists only when sub-entries are used.
        IDGenerator detailIdCreator = null;
        if (costElementByCostAccount) {
            detailIdCreator = new IDGenerator("cal_costadjust_detail");
        }
        for (DynamicObject costAdjust : costAdjustBillList) {
            // The generated id replaces any id carried in the JSON maps.
            costAdjust.set("id", idCreator.getId());
            Long id = costAdjust.getLong("id");
            DynamicObjectCollection entrys = costAdjust.getDynamicObjectCollection("entryentity");
            for (DynamicObject costAdjustEntry : entrys) {
                costAdjustEntry.set("id", entryIdCreator.getId());
                Long entryId = costAdjustEntry.getLong("id");
                // Example: a bill given id 500 whose two entries get 7001 and 7002 ends up as 500
                // → {7001, 7002}.
                if (!idAndEntryId.containsKey(id)) {
                    Set<Long> entryIds = new HashSet<>();
                    entryIds.add(entryId);
                    idAndEntryId.put(id, entryIds);
                } else {
                    Set<Long> entryIds = idAndEntryId.get(id);
                    entryIds.add(entryId);
                }
                if (costElementByCostAccount) {
                    DynamicObjectCollection subentryentity = costAdjustEntry.getDynamicObjectCollection("subentryentity");
                    for (DynamicObject subentry : subentryentity) {
                        if (detailIdCreator != null) {
                            subentry.set("id", detailIdCreator.getId());
                        }
                        long detailid = subentry.getLong("id");
                        // putIfAbsent followed by get builds a map from each entry id to the set
                        // of its detail ids.
                        adjustEntryIdAndDetailId.putIfAbsent(entryId, new HashSet<>());
                        Set<Long> details = adjustEntryIdAndDetailId.get(entryId);
                        details.add(detailid);
                    }
                }
            }
        }
    }

    /**
     * 保存成本调整单并执行审核
     *
     * @param balanceids
     * @param costAdjustBillList
     * @param failCostAdjustEntryIds
     */
    private String insertCostAdjustBill(List<Object> balanceids, Collection<DynamicObject> costAdjustBillList, Map<Long, Set<Long>> failCostAdjustEntryIds) {
        // 批量插入
        DynamicObject[] array = costAdjustBillList.toArray(new DynamicObject[costAdjustBillList.size()]);
        // The whole batch is saved in one call inside the caller's transaction. The ids are then
        // collected so doAuditOperation can reload the bills.
        SaveServiceHelper.save(array);
        Set<Long> ids = new HashSet<>(costAdjustBillList.size());
        for (DynamicObject info : costAdjustBillList) {
            ids.add(info.getLong("id"));
        }
        // Returns the audit operation's message, which is an empty string when the operation
        // reports success.
        return doAuditOperation(ids, failCostAdjustEntryIds,balanceids);
    }

    /**
     * 审核操作
     *
     * @param ids
     * @param failCostAdjustEntryIds
     * @return
     */
    private String doAuditOperation(Set<Long> ids, Map<Long, Set<Long>> failCostAdjustEntryIds, List<Object> balanceids) {
        // The bills are reloaded by id as cal_costadjust_subentity before the audit runs.
        DynamicObject[] costAdjusts = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("cal_costadjust_subentity"));
        OperateOption op = OperateOption.create();
        // The audit operation receives a flag marking this as a balance-driven adjustment and the
        // balance ids as a JSON array. It also receives checkBalQtyAmtDc, but only when sumType
        // equals HUAFENYIJU's value.
        op.setVariableValue("cal_balance_costadjust", "true");
        op.setVariableValue("cal_balance_costadjust_ids", JSONObject.toJSONString(balanceids));
        if (SumTypeEnum.HUAFENYIJU.getValue().equals(sumType)) {
            op.setVariableValue("checkBalQtyAmtDc", "true");
        }

        op.setVariableValue("ishasright", "true");
        OperationResult result = OperationServiceHelper.executeOperate("audit", "cal_costadjust_subentity", costAdjusts, op);
        String recallMessage = "";
        // 收集审核失败的单据id：分录id
        if (result.isSuccess() && op.getVariables() != null) {
            Map<String, String> variables = op.getVariables();
            Map<String, List<Long>> errorCostAdjEntryidMap = SerializationUtils.fromJsonString(variables.get("errorcostadjentryidmap"), Map.class);
            // 有审核失败的分录时记录下来
            if (errorCostAdjEntryidMap != null && !errorCostAdjEntryidMap.isEmpty()) {
                for (Map.Entry<String, List<Long>> errEntry : errorCostAdjEntryidMap.entrySet()) {
                    // A null key is stored under bill id 0. put replaces any set already stored
                    // for that bill.
                    long key = errEntry.getKey() == null ? 0L : Long.parseLong(errEntry.getKey());
                    Set<Long> value = new HashSet<>(16);
                    value.addAll(errEntry.getValue());
                    failCostAdjustEntryIds.put(key, value);
                }
            }
        } else {
            // 审核失败
            recallMessage = result.getMessage();
            // 没有返回失败分录时，全部分录都记为失败
            Map<String, String> variables = op.getVariables();
            if (variables == null || variables.isEmpty() || variables.get("errorcostadjentryidmap") == null) {
                for (DynamicObject costAdjust : costAdjusts) {
                    long id = costAdjust.getLong("id");
                    DynamicObjectCollection entrys = costAdjust.getDynamicObjectCollection("entryentity");
                    for (DynamicObject costAdjustEntry : entrys) {
                        Long entryId = costAdjustEntry.getLong("id");
                        if (!failCostAdjustEntryIds.containsKey(id)) {
                            Set<Long> entryIds = new HashSet<>();
                            entryIds.add(entryId);
                            failCostAdjustEntryIds.put(id, entryIds);
                        } else {
                            Set<Long> entryIds = failCostAdjustEntryIds.get(id);
                            entryIds.add(entryId);
                        }
                    }
                }
            }else{
                // If a failed-entry map did come back, only the listed entries are recorded, in
                // the same way as the success branch.
                Map<String, List<Long>> errorCostAdjEntryidMap = SerializationUtils.fromJsonString(variables.get("errorcostadjentryidmap"), Map.class);
                if (errorCostAdjEntryidMap != null && !errorCostAdjEntryidMap.isEmpty()) {
                    for (Map.Entry<String, List<Long>> errEntry : errorCostAdjEntryidMap.entrySet()) {
                        long key = errEntry.getKey() == null ? 0L : Long.parseLong(errEntry.getKey());
                        Set<Long> value = new HashSet<>(16);
                        value.addAll(errEntry.getValue());
                        failCostAdjustEntryIds.put(key, value);
                    }
                }
            }
        }

      return recallMessage;
    }

}
