/*
 * Builds, for one batch of bills and one action name, a map from each bill id to the owner id that
 * message splitting is keyed on. getDycIdOwnerIdMap collects the bill ids and the entity name,
 * then calls one handler per action. Each handler does nothing unless the action name equals its
 * own action's value, and writes into the shared result map. Owners come from the entity's
 * accounting rules, from cost records, or, for re-estimation, from the bill's org field. Write-off
 * actions map the write-off bill id to the owner of the business bill it points to.
 */
package kd.fi.cal.mservice.mq;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.helper.CalBillRuleHelper;
import kd.fi.cal.common.model.CalBillRule;

/**
 * description: mq拆分信息获取管理
 *
 */
public class MqSplitInfoHelper {

    /**
     * The action name decides which handler fills the map; the bills are only read here.
     */
    private final String actionName;
    private final DynamicObject[] billArr;

    /**
     * 初始化mq拆分信息管理
     */
    public MqSplitInfoHelper(String actionName, DynamicObject[] billArr) {
        this.actionName = actionName;
        this.billArr = billArr;
    }


    /**
     *
     * 获取单据id及货主映射
     */
    public Map<Long, Long> getDycIdOwnerIdMap() {
        // The map stays empty when the bill array is null or empty, so callers get an empty map
        // rather than null.
        Map<Long, Long> dycIdOwnerIdMap = new HashMap<>(16);
        if (null != billArr && billArr.length >= 1) {
            Set<Long> billIds = new HashSet<>(16);
            for (DynamicObject billDyc : billArr) {
                long billId = billDyc.getLong("id");
                billIds.add(billId);
            }
            // The entity name comes from the first bill's metadata, so every bill in the batch is
            // looked up under that one entity.
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType(billArr[0].getDataEntityType().getName());
            String billEntity = entityType.getName();
            //审核处理
            dealAudit(dycIdOwnerIdMap, billIds, billEntity);
            //反审核处理
            dealAuAudit(dycIdOwnerIdMap, billIds, billEntity);
            //配比处理
            dealWf(dycIdOwnerIdMap);
            // 材料核销处理
            dealMatWf(dycIdOwnerIdMap);
            // 重估处理
            dealReEst(dycIdOwnerIdMap);
            return dycIdOwnerIdMap;
        }
        return dycIdOwnerIdMap;
    }

    /**
     * 重估
     *
     * @param dycIdOwnerIdMap 单据id及货主映射
     */
    private void dealReEst(Map<Long, Long> dycIdOwnerIdMap) {
        boolean isReEst = ActionEnum.REESTIMATE.getValue().equals(actionName);
        if (isReEst) {
            for (DynamicObject billDyc : billArr) {
                long billId = billDyc.getLong("id");
                // Re-estimation keys on the bill's org, not on an owner field; getBaseId prefers a
                // non-zero Long held by the field itself over the "_id" value.
                Long orgId = getBaseId(billDyc, "org");
                dycIdOwnerIdMap.put(billId, orgId);
            }
        }
    }

    /**
     * 材料核销
     *
     * @param dycIdOwnerIdMap 单据id及货主映射
     */
    private void dealMatWf(Map<Long, Long> dycIdOwnerIdMap) {
        boolean isMaterialWfl = ActionEnum.MATERIALWRITEOFF.getValue().equals(actionName);
        if (isMaterialWfl) {
            // Keyed first by in-bill entity, then by write-off id; because the inner key is the
            // write-off id, a write-off with several matching entries of one entity keeps only the
            // last entry's bill id.
            Map<String, Map<Long, Long>> entityWfIdBillIdMap = new HashMap<>(16);
            for (DynamicObject bizBill : billArr) {
                Set<Long> billIdSet = new HashSet<>(16);
                long matWfId = bizBill.getLong("id");
                DynamicObjectCollection entryDycs = bizBill.getDynamicObjectCollection("entry");
                for (DynamicObject recordEntry : entryDycs) {
                    billIdSet.add(recordEntry.getLong("billid"));
                    String entity = recordEntry.getString("billtype_id");
                    // Only entries pointing at these two entities take part; a write-off with no
                    // such entry gets no owner.
                    boolean isOmInEntity = "im_mdc_ominbill".equals(entity) || "im_ospurinbill".equals(entity);
                    if (!isOmInEntity) {
                        continue;
                    }
                    Map<Long, Long> wfIdBillIdMap = entityWfIdBillIdMap.computeIfAbsent(entity, k -> new HashMap<>(16));
                    wfIdBillIdMap.put(matWfId, recordEntry.getLong("billid"));
                }
            }
            for (Map.Entry<String, Map<Long, Long>> entry : entityWfIdBillIdMap.entrySet()) {
                String entity = entry.getKey();
                Map<Long, Long> wfIdBillIdMap = entry.getValue();
                Collection<Long> omInBillIds = wfIdBillIdMap.values();
                // One rule lookup per entity, over that entity's distinct bill ids.
                Map<Long, Long> omInBillIdOwnerIdMap = getBizBillIdOwnerIdMapByCalRule(new HashSet<>(omInBillIds), entity);
                for (Map.Entry<Long, Long> wfIdBillIdEnt : wfIdBillIdMap.entrySet()) {
                    Long wfId = wfIdBillIdEnt.getKey();
                    Long billId = wfIdBillIdEnt.getValue();
                    Long ownerId = omInBillIdOwnerIdMap.get(billId);
                    // A missing or zero owner leaves the write-off id out of the result map.
                    if (null != ownerId && !ownerId.equals(0L)) {
                        dycIdOwnerIdMap.put(wfId, ownerId);
                    }
                }
            }
        }
    }

    /**
     * 配比
     *
     * @param dycIdOwnerIdMap 单据id及货主映射
     */
    private void dealWf(Map<Long, Long> dycIdOwnerIdMap) {
        boolean purWf = actionName.equals(ActionEnum.PUR_WRITEOFF.getValue());
        boolean salWf = actionName.equals(ActionEnum.SALE_WRITEOFF.getValue());
        boolean isWF = purWf || salWf;
        if (isWF) {
            Map<Long, Long> wfIdMainBillIdMap = new HashMap<>(16);
            String wfMainBillEntity = "im_purinbill";
            Set<Long> mainBillIds = new HashSet<>(16);
            for (DynamicObject billDyc : billArr) {
                long wfId = billDyc.getLong("id");
                long mainBillId = billDyc.getLong("billid");
                wfIdMainBillIdMap.put(wfId, mainBillId);
                // This overwrites the default entity name for each bill, so the billtype of the
                // last bill read is the entity used for every main bill id.
                wfMainBillEntity = billDyc.getString("billtype");
                mainBillIds.add(mainBillId);
            }
            // Example: write-offs 7 and 8 point at main bills 70 and 80; if the rules yield 70 to
            // owner 5 and nothing for 80, the result gains only 7 to 5.
            Map<Long, Long> mainBillIdOwnerIdMap = getBizBillIdOwnerIdMapByCalRule(mainBillIds, wfMainBillEntity);
            for (Map.Entry<Long, Long> ent : wfIdMainBillIdMap.entrySet()) {
                Long wfId = ent.getKey();
                Long mainBillId = ent.getValue();
                Long ownerId = mainBillIdOwnerIdMap.get(mainBillId);
                if (null != ownerId && !ownerId.equals(0L)) {
                    dycIdOwnerIdMap.put(wfId, ownerId);
                }
            }
        }
    }


    /**
     * 反审核处理
     *
     * @param dycIdOwnerIdMap 单据id及货主映射
     * @param billIds         单据id集合
     * @param billEntity      单据实体
     */
    private void dealAuAudit(Map<Long, Long> dycIdOwnerIdMap, Set<Long> billIds, String billEntity) {
        boolean isUnAudit = ActionEnum.UN_AUDIT.getValue().equals(actionName);
        if (isUnAudit) {
            // Rule-based owners go in first and cost-record owners are put over them, so a bill
            // found in cost records takes its owner from there.
            Map<Long, Long> bizBillIdOwnerIdMap = getBizBillIdOwnerIdMapByCalRule(billIds, billEntity);
            dycIdOwnerIdMap.putAll(bizBillIdOwnerIdMap);
            //成本记录
            Map<Long, Long> recBizBillIdOwnerIdMap = getBizBillIdOwnerIdMapByCostRec(billIds);
            dycIdOwnerIdMap.putAll(recBizBillIdOwnerIdMap);
        }
    }


    /**
     * 审核处理
     *
     * @param dycIdOwnerIdMap 单据id及货主映射
     * @param billIds         单据id集合
     * @param billEntity      单据实体
     */
    private void dealAudit(Map<Long, Long> dycIdOwnerIdMap, Set<Long> billIds, String billEntity) {
        boolean isAudit = ActionEnum.AUDIT.getValue().equals(actionName);
        if (isAudit) {
            Map<Long, Long> bizBillIdOwnerIdMap = getBizBillIdOwnerIdMapByCalRule(billIds, billEntity);
            dycIdOwnerIdMap.putAll(bizBillIdOwnerIdMap);
        }
    }

    /**
     * 从成本记录中获取单据id及货主的映射
     */
    private Map<Long, Long> getBizBillIdOwnerIdMapByCostRec(Set<Long> billIds) {
        Map<Long, Long> dycIdOwnerIdMap = new HashMap<>(16);
        // IN rows get type 1 and all others type 2, so sorting by type reads IN rows first and a
        // later type-2 row for the same bill replaces the IN owner.
        String sels = "case when calbilltype='IN' then 1 else 2 end as type,bizbillid as id,entry.owner as owner";
        QFilter bizBillIdF = new QFilter("bizbillid", "in", billIds);
        // Cost records are matched on business bill id; try-with-resources closes the data set
        // whether the loop ends or throws.
        try (DataSet costRecDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord", sels, bizBillIdF.toArray(), null).
                orderBy(new String[]{"type"})) {
            for (Row row : costRecDs) {
                Long ownerId = row.getLong("owner");
                Long billId = row.getLong("id");
                // A null owner is stored here as well; this lookup has no zero or null check.
                dycIdOwnerIdMap.put(billId, ownerId);
            }
        }
        return dycIdOwnerIdMap;
    }


    /**
     * 根据核算规则，获取单据ID及货主的映射
     *
     * @param billIds 单据ID集合
     * @param entity  单据对应的实体名称
     * @return 单据id及货主的映射
     */
    private Map<Long, Long> getBizBillIdOwnerIdMapByCalRule(Set<Long> billIds, String entity) {
        Map<Long, Long> dycIdOwnerIdMap = new HashMap<>(16);
        CalBillRuleHelper calBillRuleHelper = new CalBillRuleHelper();
        // Rules are loaded for this one entity only; a missing in or out rule list becomes empty,
        // and with no usable rule no query runs and the map is empty.
        calBillRuleHelper.loadRulesByBills(new HashSet<>(Collections.singletonList(entity)));
        Map<String, List<CalBillRule>> inCalBillRuleMap = calBillRuleHelper.getInCalBillRuleMap();
        List<CalBillRule> inCalBillRules = inCalBillRuleMap.get(entity);
        inCalBillRules = inCalBillRules == null ? new ArrayList<>(0) : inCalBillRules;
        Map<String, List<CalBillRule>> outCalBillRuleMap = calBillRuleHelper.getOutCalBillRuleMap();
        List<CalBillRule> outCalBillRules = outCalBillRuleMap.get(entity);
        outCalBillRules = outCalBillRules == null ? new ArrayList<>(0) : outCalBillRules;
        QFilter billIdsF = new QFilter("id", "in", billIds);
        List<OrmInput> inputs = new ArrayList<>(16);
        // Every input shares this row layout so the data sets can be unioned; each rule's select
        // must yield type, id and owner in this order.
        RowMeta rowMeta = new RowMeta(new Field[]{new Field("type", DataType.IntegerType), new Field("id", DataType.LongType), new Field("owner", DataType.LongType)});
        String inSelFormat = "1 as type,id, %s as owner";
        for (CalBillRule inCalBillRule : inCalBillRules) {
            List<QFilter> inBizFilters = inCalBillRule.getBillFilters();
            // The id filter is appended to the list the rule returns, narrowing the rule's own
            // bill filters to the requested ids.
            inBizFilters.add(billIdsF);
            Map<String, String> inBillFielsMap = inCalBillRule.getCalBizFieldMap();
            if (null != inBillFielsMap) {
                String ownerField = inBillFielsMap.get("owner");
                // The rule's field map names the owner field; a mapping of "owner" to "keeper"
                // gives the select "1 as type,id, keeper as owner". Rules without a field map add
                // no input.
                String selectFields = String.format(inSelFormat, ownerField);
                OrmInput inOI = new OrmInput(this.getClass().getName(), entity, selectFields, inBizFilters.toArray(new QFilter[0]), rowMeta);
                inputs.add(inOI);
            }
        }
        String outSelFormat = "2 as type,id, %s as owner";
        for (CalBillRule outCalBillRule : outCalBillRules) {
            List<QFilter> outBizFilters = outCalBillRule.getBillFilters();
            outBizFilters.add(billIdsF);
            Map<String, String> outBillFielsMap = outCalBillRule.getCalBizFieldMap();
            if (null != outBillFielsMap) {
                String ownerField = outBillFielsMap.get("owner");
                String selectFields = String.format(outSelFormat, ownerField);
                OrmInput outOI = new OrmInput(this.getClass().getName(), entity, selectFields, outBizFilters.toArray(new QFilter[0]), rowMeta);
                inputs.add(outOI);
            }
        }
        if (inputs.size() > 0) {
            OrmInput[] inputsArr = inputs.toArray(new OrmInput[inputs.size()]);
            // Type 1 marks rows from in-rules and 2 from out-rules; sorting by type means an
            // out-rule owner read later replaces an in-rule owner for the same bill id.
            try (DataSet unionDataSet = Algo.create(this.getClass().getName()).createDataSet(inputsArr).orderBy(new String[]{"type"})) {
                for (Row row : unionDataSet) {
                    Long ownerId = row.getLong("owner");
                    // Null and zero owners are skipped, so they never replace a real owner taken
                    // from an earlier row.
                    if (null == ownerId || ownerId.equals(0L)) {
                        continue;
                    }
                    Long billId = row.getLong("id");
                    dycIdOwnerIdMap.put(billId, ownerId);
                }
            }
        }
        return dycIdOwnerIdMap;
    }


    /**
     * 获取基础资料ID的值
     *
     * @param info      单据数据
     * @param baseIdKey 基础资料的Key值
     * @return 基础资料ID
     */
    private Long getBaseId(DynamicObject info, String baseIdKey) {
        // Example: with org_id 100 and the org field holding a loaded object rather than a Long,
        // the result is 100; only a non-zero Long in the field itself replaces it.
        Long baseId = info.getLong(baseIdKey + "_id");
        Object baseIdObj = info.get(baseIdKey);
        if (baseIdObj instanceof Long && !baseIdObj.equals(0L)) {
            baseId = (Long) baseIdObj;
        }
        return baseId;
    }

}
