/*
 * Deletes the cost adjustment bills linked to a chosen set of balance rows for one cost account
 * and cost organization, running as a scheduled task. execute takes a distributed lock per
 * organization and account, then joins the chosen balance rows with matched cost adjustment data
 * on the balance dimension fields to collect distinct adjustment bill ids. Audited bills are
 * unaudited first; only bills no longer audited are passed through the buffer pool helper and then
 * deleted together with their link rows in a new transaction. A message-center notice with either
 * the success text or the error text is always sent to the requesting user.
 */
package kd.fi.cal.formplugin.summary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;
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
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.fi.cal.business.calculate.out.CalIntimeBufferPoolHelper;
import kd.fi.cal.business.helper.ExceCostHelper;
import kd.fi.cal.common.util.ArrayUtils;

/**
 * @Description 删单任务
 */
public class ExceDeleteBillTask extends AbstractTask {
    /**
     * Prefix of the lock key; execute appends calorgId and costaccountId, e.g. org 10 and account
     * 20 give "fi-cal-excebalancesumlist1020", so only tasks on the same pair contend.
     */
    private String DLOCK_KEY = "fi-cal-excebalancesumlist";
    private static final Log logger = LogFactory.getLog(ExceDeleteBillTask.class);
    private static final String NOTEMPTY_GROUPFIELD = "calrangeid";
    private static final String EXPORTFLAG = "exportflag";

    @Override
    public void execute(RequestContext paramRequestContext, Map<String, Object> paramMap) throws KDException {
        long starttime = TimeServiceHelper.now().getTime();
        // The task parameters must carry these keys; userId and calorgId are parsed from their
        // string form, while costaccountId must already be a Long or the cast fails.
        String sumType = (String) paramMap.get("SUMTYPE");
        long userId = Long.parseLong(paramMap.get("userId").toString());
        long calorgId = Long.parseLong(paramMap.get("calorgId").toString());
        long costaccountId = (Long) paramMap.get("costaccountId");
        // The notice is built before any work with the success text, so later steps only overwrite
        // its content when something fails.
        MessageInfo msgInfo = new MessageInfo();
        List<Long> userList = new ArrayList<>();
        userList.add(userId);
        msgInfo.setUserIds(userList);
        msgInfo.setNotifyType(MessageChannels.MC.getNumber());
        msgInfo.setTitle(ResManager.loadKDString("期末余额汇报表", "ExceExportBillTask_3", "fi-cal-formplugin"));
        DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "id,name", new QFilter("id", "=", costaccountId).toArray());
        String content = String.format(ResManager.loadKDString("成本账簿“%1$s”删单全部成功。", "ExceDeleteBillTask_1", "fi-cal-formplugin"), costAccount.getString("name"));
        msgInfo.setContent(content);
        String key = DLOCK_KEY + calorgId + costaccountId;
        // tryLock does not wait: a second task on the same key fails at once, and
        // try-with-resources releases the lock on every exit path.
        try (DLock lock = DLock.create(key, "fi-cal-excebalancesumlist-deletebill")) {
            boolean isLockSuccess = lock.tryLock();
            if (!isLockSuccess) {
                throw new KDBizException(ResManager.loadKDString("正在进行出单操作，请稍后再试。",
                        "ExceExportBillTask_4", "fi-cal-formplugin"));
            }
            List<Long> balanceids = (List) paramMap.get("balanceids");
            List<Long> costadjustbillids = (List) paramMap.get("costadjustbillids");
            // Both lists must be non-empty. The caller's costadjustbillids list is then cleared
            // and refilled in place from the database, so its passed-in contents only serve this
            // check.
            if (balanceids.size() == 0 || costadjustbillids.size() == 0) {
                throw new KDBizException(ResManager.loadKDString("生成删单数据失败。", "ExceDeleteBillTask_5", "fi-cal-formplugin"));
            }
            costadjustbillids.clear();
            QFilter qFilter = new QFilter("id", "in", balanceids);
            Set<String> balDimFields = ExceCostHelper.getBalDimFields(sumType, false);
            // Balance rows are limited to the chosen ids, but the matched cost adjustment data
            // uses an empty filter array, so it covers the whole cost account; the join narrows
            // it.
            DataSet balDataSet = ExceCostHelper.buildBalanceData(qFilter, ExceCostHelper.getCostElementByCostAccount(costaccountId));
            DataSet costAdjust_matched_balend = ExceCostHelper.createCostAdjust_matched_BALEND(ExceCostHelper.getCostElementByCostAccount(costaccountId), balDimFields, new QFilter[]{}, costaccountId, null, false);
            JoinDataSet joinDataSet = balDataSet.join(costAdjust_matched_balend);
            // Rows match only when every dimension field of the summary type is equal on both
            // sides.
            for (String balDimField : balDimFields) {
                joinDataSet.on(balDimField, balDimField);
            }
            DataSet dataSet = joinDataSet.select(
                    balDataSet.getRowMeta().getFieldNames(),
                    new String[]{"costadjustbillid", "costadjustbillno", "exportflag", "exportflagbak", "margin"}).finish();
            // Grouping by all balance fields plus the bill fields collapses duplicate join rows
            // and sums margin; only costadjustbillid is read afterwards.
            DataSet detailDatasetX = dataSet.groupBy(ArrayUtils.concatAll(
                    balDataSet.getRowMeta().getFieldNames(), new String[][]{{"costadjustbillid", "costadjustbillno", "exportflag", "exportflagbak"}}))
                    .sum("margin").finish();
            Set<Long> dbAdjustBillId = new HashSet<>(16);
            try {
                for (Row row : detailDatasetX) {
                    Long costadjustbillid = row.getLong("costadjustbillid");
                    dbAdjustBillId.add(costadjustbillid);
                }
            } finally {
                detailDatasetX.close();
                dataSet.close();
                costAdjust_matched_balend.close();
                balDataSet.close();
            }
            costadjustbillids.addAll(dbAdjustBillId);
            // No matching bill means the balances have no adjustment bills left, e.g. a repeated
            // delete.
            if (costadjustbillids.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("删单失败，数据已删单请刷新后再操作。", "ExceDeleteBillTask_6", "fi-cal-formplugin"));
            }

            // A new transaction makes the unaudit and deletes commit or roll back together,
            // independent of any caller transaction.
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    List<Long> waitToDelete = new ArrayList<>(16);
                    // waitToDelete is filled with the requested ids whose status is no longer
                    // audited after the unaudit attempt; the returned text gathers the unaudit
                    // errors.
                    String errorMessage = this.doUnAuditOperation(costadjustbillids, waitToDelete);
                    // Only the ids returned by the buffer pool helper are deleted, both as bills
                    // and as link rows.
                    Set<Long> deleteIds = CalIntimeBufferPoolHelper.removeBufferPoolRevBill("cal_costadjust_subentity", waitToDelete);
                    List<Long> deleteIdList = new ArrayList<>(deleteIds);
                    deleteCostadjustBillByIds("cal_costadjust_subentity", deleteIdList);
                    deleteBillByAdjustbillIds("cal_balance_costadjust", deleteIdList);
                    // Unaudit errors do not roll back: bills that did leave audited status are
                    // still deleted, and the notice reports the errors instead of success.
                    if (errorMessage != null && errorMessage.trim().length() != 0) {
                        msgInfo.setContent(errorMessage);
                    }
                    logger.info("开始前耗时：" + (TimeServiceHelper.now().getTime() - starttime));
                } catch (Exception ex) {
                    // Any failure rolls back the whole transaction and is rethrown as a business
                    // exception carrying the same message.
                    tx.markRollback();
                    throw new KDBizException(ex.getMessage());
                }
            }
        } catch (KDBizException bizException) {
            // The failure text, including the lock and empty-input messages, replaces the notice
            // content before rethrowing, so the user learns why the task stopped.
            msgInfo.setContent(bizException.getMessage());
            throw new KDBizException(bizException.getMessage());
        } catch (Exception exception) {
            msgInfo.setContent(exception.getMessage());
            throw exception;
        } finally {
            // Sent on success and failure alike.
            MessageCenterServiceHelper.sendMessage(msgInfo);
        }
    }

    /**
     * 删除成本调整单
     *
     * @param ids        ids集合
     */
    private void deleteCostadjustBillByIds(String entityName, List<Long> ids) {
        // Deletes the bill entities whose primary key is in the list.
        QFilter filter = new QFilter("id", "in", ids);
        DeleteServiceHelper.delete(entityName, new QFilter[]{filter});
    }

    /**
     * 删除关联表
     */
    private void deleteBillByAdjustbillIds(String entityName, List<Long> ids) {
        // Deletes link rows by their costadjustbillid reference, so rows for each deleted bill go
        // with it.
        QFilter filter = new QFilter("costadjustbillid", "in", ids);
        DeleteServiceHelper.delete(entityName, new QFilter[]{filter});
    }

    /**
     * 按余额ID删除关联表
     */
    private void deleteBillByBalanceids(String entityName, List<Long> ids) {
        // Deletes link rows by their balanceid reference instead of by bill.
        QFilter filter = new QFilter("balanceid", "in", ids);
        DeleteServiceHelper.delete(entityName, new QFilter[]{filter});
    }

    //反审核操作
    private String doUnAuditOperation(List<Long> ids, List<Long> container) {
        // Groups loaded bills by status, e.g. ids 1 (C), 2 (A), 3 (C) give {C: [1, 3], A: [2]}.
        Map<String, Set<Long>> billStatusAndIds = new HashMap<>(16);
        DynamicObject[] unCostAdjusts = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("cal_costadjust_subentity"));
        for (DynamicObject dy : unCostAdjusts) {
            String billstatus = dy.getString("billstatus");
            long billId = dy.getLong("id");
            Set<Long> billIds = billStatusAndIds.get(billstatus);
            if (billIds == null) {
                billIds = new HashSet<>(16);
                billIds.add(billId);
                billStatusAndIds.put(billstatus, billIds);
            } else {
                billIds.add(billId);
            }
        }
        // If no bill loads, null is returned and the container stays empty, so nothing is deleted.
        if (billStatusAndIds != null && billStatusAndIds.size() > 0) {
            StringBuilder errorInfo = new StringBuilder();
            for (Map.Entry<String, Set<Long>> billStatusAndIdEntry : billStatusAndIds.entrySet()) {
                String billStatus = billStatusAndIdEntry.getKey();
                Set<Long> list = billStatusAndIdEntry.getValue();
                // Only bills in status C are unaudited; bills in any other status are left as they
                // are.
                if ("C".equals(billStatus) && !list.isEmpty()) {
                    DynamicObject[] costAdjusts = BusinessDataServiceHelper.load(list.toArray(), EntityMetadataCache.getDataEntityType("cal_costadjust_subentity"));
                    // 反审核
                    OperateOption op = OperateOption.create();
                    // Operation variables passed to the unaudit operation.
                    op.setVariableValue("unwriteoff", "true");
                    op.setVariableValue("ishasright", "true");
                    OperationResult result = OperationServiceHelper.executeOperate("unaudit", "cal_costadjust_subentity", costAdjusts, op);
                    if (!result.isSuccess()) {
                        List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
                        if (errors != null && !errors.isEmpty()) {
                            // Each error is formatted and appended with no separator between
                            // messages.
                            for (IOperateInfo error : errors) {
                                OperateInfo operror = (OperateInfo) error;
                                String msg = String.format(ResManager.loadKDString("删单失败：%1$s", "ExceCostSummaryBillPlugin_18", "fi-cal-formplugin"), operror.getMessage());
                                errorInfo.append(msg);
                            }
                        }
                    }
                }
            }
            //查看反审核后的数据状态
            QFilter q = new QFilter("id", "in", ids);
            q.and("billstatus", "!=", "C");
            try (DataSet adjustInitialState = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costadjust_subentity", "id", new QFilter[]{q}, null)) {
                for (Row row : adjustInitialState) {
                    // The contains check keeps ids unique in the container.
                    if (!container.contains(row.getLong("id"))) {
                        container.add(row.getLong("id"));
                    }
                }
            }
            // An empty string means every unaudit succeeded.
            return errorInfo.toString();
        }
        return null;
    }

}
