package kd.fi.cal.formplugin.summary;

import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.enums.SumTypeEnum;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.util.DynamicObjectUtils;
import kd.fi.cal.formplugin.queryscheme.SchemeSettingPlugin;

public class ExceCostSummaryBillPlugin extends SchemeSettingPlugin implements BeforeF7SelectListener, ClickListener, HyperLinkClickListener, ProgresssListener {
    /**
     * Fixed once when the class loads, so a change to the balance model takes effect only after a
     * reload.
     */
    public static final String CAL_BALANCE = CalBalanceModelHelper.isNewBalance() ? "cal_bal" : "cal_balance";

    /**
     * Returns the id when the field holds a base-data object, otherwise the raw value unchanged,
     * including null.
     */
    private Object getBaseDataValue(DynamicObject entryentity, String fieldKey) {
        Object baseDataId = entryentity.get(fieldKey);
        if (baseDataId instanceof DynamicObject) {
            baseDataId = ((DynamicObject) baseDataId).getLong("id");
        }
        return baseDataId;
    }

    private void doExportBillJob(Set<Object> balanceids, Collection<DynamicObject> collection, List<DynamicObject> balanceCostAdjustBillList, Long userId, Long calorgId, Set<Integer> errorIndex_detail, boolean costElementByCostAccount) {
        // 异常信息处理
        String msg_detail = null;
        // Row indexes are 0-based, but the message shows them 1-based, so {0, 2} becomes "1、3".
        if (!errorIndex_detail.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (Integer index : errorIndex_detail) {
                sb.append(index + 1).append("、");
            }
            // Drops the trailing "、" separator, which is one character.
            String errIndex = sb.length() > 1 ? sb.substring(0, sb.length() - 1) : sb.toString();
            msg_detail = String.format(ResManager.loadKDString("第%1$s行存在余额明细数量不等于0，不允许出单", "ExceCostSummaryBillPlugin_37", "fi-cal-formplugin", new Object[0]), errIndex);
        }

        // 分录行余额id
        Map<String, Object> jobParams = new HashMap<>();
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        // The balance ids go into the params as a list, not as the set.
        List<Object> balanceids_arr = new ArrayList<>(balanceids);
        jobParams.put("balanceids", balanceids_arr);

        // 转换
        String costAdj, costAdj_entry_detail[];
        // The entity and entry names must match: the sub-entity bill with subentryentity, or the
        // plain bill with entryentity. Otherwise the conversion below reads the wrong entry.
        if (costElementByCostAccount) {
            costAdj = "cal_costadjust_subentity";
            costAdj_entry_detail = new String[]{"subentryentity"};
        } else {
            costAdj = "cal_costadjustbill";
            costAdj_entry_detail = new String[]{"entryentity"};
        }
        // Only fields defined on the target bill are copied into the maps, and the maps travel as
        // one JSON string in the job params.
        Set<String> costAdjustHeadField = new HashSet<>(EntityMetadataCache.getDataEntityType(costAdj).getAllFields().keySet());
        List<Map<String, Object>> billFieldValueMaps = DynamicObjectUtils.dycsToMaps(collection.toArray(new DynamicObject[]{}), costAdjustHeadField, costAdj_entry_detail);

        String collectionStr = SerializationUtils.toJsonString(billFieldValueMaps);
        jobParams.put("costAdjustBillList", collectionStr);
        jobParams.put("sumType", this.getPageCache().get("sumType"));// @see SumTypeEnum

        jobParams.put("userId", userId);
        jobParams.put("calorgId", calorgId);
        jobParams.put("costaccountId", costAccount.getLong("id"));
        DynamicObject periodFilter = (DynamicObject) getModel().getValue("periodfilter");
        // 期间编码：年 * 100 + 期间号
        int period = periodFilter.getInt("periodyear") * 100 + periodFilter.getInt("periodnumber");
        jobParams.put("period", period);

        JobInfo job = new JobInfo();
        String OpName = String.format(ResManager.loadKDString("期末余额出单-出单:%1$s", "ExceCostSummaryBillPlugin_33", "fi-cal-formplugin", new Object[0]), "11110000");
        job.setName(OpName);
        job.setTaskDefineId("2TEEVQD2PH05");
        job.setJobType(JobType.REALTIME);// 实时任务
        job.setParams(jobParams);
        job.setAppId("cal");
        job.setTaskClassname("kd.fi.cal.formplugin.summary.ExceExportBillTask");
        JobClient.dispatch(job);

        // The job is dispatched even when some rows were flagged, so the message names those rows
        // and says the rest were submitted. Results arrive later through the message center.
        if (!StringUtils.isEmpty(msg_detail)) {
            String msg_error = String.format(ResManager.loadKDString("%1$s，其余已提交至后台任务，请在消息中心查看处理结果！", "CalculateInCostPlugin_53", "fi-cal-formplugin", new Object[]{}), msg_detail);
            this.getView().showMessage(msg_error);
        } else {
            this.getView().showMessage(ResManager.loadKDString("已提交至后台任务，请在消息中心查看处理结果。", "CalculateInCostPlugin_60", "fi-cal-formplugin", new Object[]{}));
        }
    }

    /**
     * Consumes one row of the cursor on each call, so the caller must check that a row remains.
     * The row is appended to the given list, and that same list is returned.
     */
    private List<Map<String, Object>> addMapRow(DataSet balanceDataSet, List<Map<String, Object>> list, boolean costElementByCostAccount) {
        Map<String, Object> mapRow = new HashMap<>(16);
        Row row = balanceDataSet.next();
        mapRow.put("id", row.get("id"));
        mapRow.put("storageorgunit", row.get("storageorgunit"));
        mapRow.put("material", row.get("material"));
        mapRow.put("assist", row.get("assist"));
        mapRow.put("lot", row.get("lot"));
        mapRow.put("warehouse", row.get("warehouse"));
        mapRow.put("location", row.get("location"));
        mapRow.put("ownertype", row.get("ownertype"));
        mapRow.put("owner", row.get("owner"));
        mapRow.put("baseunit", row.get("baseunit"));
        mapRow.put("project", row.get("project"));
        mapRow.put("invtype", row.get("invtype"));
        mapRow.put("invstatus", row.get("invstatus"));
        mapRow.put("configuredcode", row.get("configuredcode"));
        mapRow.put("tracknumber", row.get("tracknumber"));
        mapRow.put("periodendqty", row.get("periodendqty"));
        mapRow.put("periodendactualcost", row.get("periodendactualcost"));
        if (costElementByCostAccount) {
            mapRow.put("balanceids", row.get("balanceids"));
        }
        // Extension fields are cut down to those defined on the active balance entity, so row.get
        // only asks for columns that entity has.
        MainEntityType balanceEntityType = MetadataServiceHelper.getDataEntityType(CAL_BALANCE);
        Set<String> exFields = CommonSettingHelper.getExFieldSet();
        exFields.retainAll(balanceEntityType.getAllFields().keySet());
        for (String item : exFields) {
            mapRow.put(item, row.get(item));
        }
        list.add(mapRow);
        return list;
    }

    private void doDeleteBillOperation() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("calorgfilter");
        Long orgId = (Long) org.getPkValue();
        // The user id must already be in the page cache; a missing entry makes Long.valueOf throw.
        Long userId = Long.valueOf(this.getPageCache().get("userId"));
        chkExportBillPermission(orgId, userId, "08Q=4ALTPZ/E", ResManager.loadKDString("删单", "ExceCostSummaryBillPlugin_15", "fi-cal-formplugin", new Object[0]));

        EntryGrid billEntryGrid = (EntryGrid) this.getView().getControl("entryentity");
        int[] selectRows = billEntryGrid.getSelectRows();
        // Nothing is dispatched without a selection.
        if (selectRows.length < 1) {
            throw new KDBizException(ResManager.loadKDString("请至少选择一行进行操作。", "ExceCostSummaryBillPlugin_3", "fi-cal-formplugin",
                    new Object[]{}));
        }

        boolean costElementByCostAccount = false;
        boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
        DynamicObject accountDyc = (DynamicObject) getModel().getValue("costaccountfilter");
        // Cost elements per cost account apply only with the new balance model and a selected cost
        // account; otherwise the plain bill path below is taken.
        if (isNewBalance && accountDyc != null) {
            costElementByCostAccount = ParamsHelper.getCostElementByCostAccount((Long) accountDyc.getPkValue());
        }

        checkCalingBill();
        if (costElementByCostAccount) {
            List<Long> costadjustbillids = new ArrayList<>(16);
            List<Long> balanceids = new ArrayList<>(16);
            String sumType = this.getPageCache().get("sumType");
            for (int i : selectRows) {
                DynamicObjectCollection entryentitys = (DynamicObjectCollection) this.getModel().getValue("entryentity");
                DynamicObject entryentity = (DynamicObject) entryentitys.get(i);
                // In detailed mode each row carries exactly one balance id; in grouped mode a row
                // stands for several balances.
                if (SumTypeEnum.DETAILED.getValue().equals(sumType)) {// 明细
                    costadjustbillids.add(entryentity.getLong("costadjustbillid"));
                    balanceids.add(entryentity.getLong("balanceid"));
                } else {
                    costadjustbillids.add(entryentity.getLong("costadjustbillid"));
                    // 分组：余额标记为 JSON 数组，每项形如 balId#eid#sid#qty#amt
                    Set<Long> balIds = new HashSet<>();
                    // Grouped rows keep balanceids_tag as a JSON array of JSON string arrays, each
                    // string "balId#eid#sid#qty#amt". Only the first segment is used, so
                    // "101#5#6#2#30" yields balance 101. Duplicates are collapsed within one row
                    // only; the list may still repeat ids across rows.
                    List<Object> balanceids_tags = (List<Object>) JSONObject.parseObject(entryentity.getString("balanceids_tag"), List.class);
                    for (Object balanceids_tag : balanceids_tags) {
                        List<String> balanceids_tag_list = (List<String>) JSONObject.parseObject(balanceids_tag.toString(), List.class);
                        for (String tag : balanceids_tag_list) {
                            Stream.of(tag).
                                    filter(s -> !StringUtils.isEmpty(s)).
                                    forEach(s -> {
                                        String[] balId_eid_sid_qty_amt = s.split("#");
                                        balIds.add(Long.parseLong(balId_eid_sid_qty_amt[0]));
                                    });

                        }
                    }
                    balanceids.addAll(balIds);
                }
            }
            doDeleteBillJob(balanceids, costadjustbillids, userId);
        } else {
            List<Long> costadjustbillids = new ArrayList<>(16);
            List<Long> balanceids = new ArrayList<>(16);
            String sumType = this.getPageCache().get("sumType");
            for (int i : selectRows) {
                DynamicObjectCollection entryentitys = (DynamicObjectCollection) this.getModel().getValue("entryentity");
                DynamicObject entryentity = (DynamicObject) entryentitys.get(i);
                if (SumTypeEnum.DETAILED.getValue().equals(sumType)) {// 明细
                    costadjustbillids.add(entryentity.getLong("costadjustbillid"));
                    balanceids.add(entryentity.getLong("balanceid"));
                } else {
                    costadjustbillids.add(entryentity.getLong("costadjustbillid"));
                    // Without cost elements per cost account, the grouped tag is a plain comma
                    // list; "11,12," gives 11 and 12 with the empty piece skipped. A non-numeric
                    // piece makes Long.valueOf throw.
                    String[] rowBalanceIds = entryentity.getString("balanceids_tag").split(",");
                    for (String string : rowBalanceIds) {
                        if (StringUtils.isNotEmpty(string)) {
                            balanceids.add(Long.valueOf(string));
                        }
                    }
                }
            }
            doDeleteBillJob(balanceids, costadjustbillids, userId);
        }
    }

    private void doDeleteBillJob(List<Long> balanceids, List<Long> costadjustbillids, Long userId) {
        DynamicObject calorg = this.getModel().getDataEntity().getDynamicObject("calorgfilter");
        long calorgid = calorg.getLong("id");
        Map<String, Object> jobParams = new HashMap<>();
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");

        jobParams.put("balanceids", balanceids);
        jobParams.put("costadjustbillids", costadjustbillids);
        // The key is upper case here, while the export job uses "sumType"; the delete task has to
        // read this exact spelling.
        jobParams.put("SUMTYPE", this.getPageCache().get("sumType"));
        jobParams.put("userId", userId);
        jobParams.put("calorgId", calorgid);
        jobParams.put("costaccountId", costAccount.getLong("id"));
        JobInfo job = new JobInfo();
        String OpName = String.format(ResManager.loadKDString("期末余额出单-删单:%1$s", "ExceCostSummaryBillPlugin_34", "fi-cal-formplugin", new Object[0]), "00001111");
        job.setName(OpName);
        job.setTaskDefineId("2TEEYV6GH2DP");
        job.setJobType(JobType.REALTIME);// 实时任务
        job.setParams(jobParams);
        job.setAppId("cal");
        job.setTaskClassname("kd.fi.cal.formplugin.summary.ExceDeleteBillTask");
        JobClient.dispatch(job);
        this.getView().showMessage(ResManager.loadKDString("已提交至后台任务，请在消息中心查看处理结果。", "CalculateInCostPlugin_60", "fi-cal-formplugin", new Object[]{}));
    }

}
