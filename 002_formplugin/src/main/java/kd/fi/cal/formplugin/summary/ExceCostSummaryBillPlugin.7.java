package kd.fi.cal.formplugin.summary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.balance.BalanceUncompressHelper;
import kd.fi.cal.business.helper.ExceCostHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.SumTypeEnum;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.util.ArrayUtils;
import kd.fi.cal.formplugin.calculate.in.MatFromToFilter;
import kd.fi.cal.formplugin.queryscheme.SchemeSettingPlugin;

public class ExceCostSummaryBillPlugin extends SchemeSettingPlugin implements BeforeF7SelectListener, ClickListener, HyperLinkClickListener, ProgresssListener {
    private static final String[] fields2 = {"balanceid", "costadjustbillid", "costadjustbillno", "exportflag", "margin"};
    private static final Log logger = LogFactory.getLog(ExceCostSummaryBillPlugin.class);


    private Input[] createBalanceData(Map<Integer, Set<Long>> materialIdMap, List<Object> container, QFilter[] filters, String sumType, String balName, boolean costElementByCostAccount, boolean isNewBalance) {
        ArrayList<Input> inputList = new ArrayList<>();
        ArrayList<Input> inputList_compression = new ArrayList<>();
        logger.info("ExceCostSummaryBillPlugin：核算余额表开始并行取数,共" + materialIdMap.size() + "批");
        for (Map.Entry<Integer, Set<Long>> entry : materialIdMap.entrySet()) {
            QFilter filter = new QFilter("material", "in", entry.getValue());
            // One query per material batch, each limited by the base filter and that batch's
            // material ids; period is appended for later matching.
            inputList.add(new OrmInput(this.getClass().getName(), balName, getBalSelectFields(container, sumType, costElementByCostAccount) + ",period", new QFilter[]{filters[0], filter}));
        }

        boolean balCompress = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_BAL_DATA_COMPRESSION);
        // With compression on under the new balance model, the per-material batches are not used.
        // One detail dataset restricted by filters[0] replaces them, plus filters[2] in detailed
        // mode.
        if (balCompress && isNewBalance) {
            Set<String> otherFields = new HashSet<>();
            otherFields.add("material.group.longnumber");//商品类别·长编码
            otherFields.add("caldimension");//核算维度
            otherFields.add("calrange");//核算范围
            List<QFilter> q = new ArrayList<>();
            q.add(filters[0]);
            DataSet balancDataSetDetail = BalanceUncompressHelper.getBalancDataSetDetail(false, false, otherFields, q)
                    .select(getBalSelectFields(container, sumType, costElementByCostAccount) + ",period");
            // filters[2] is optional; it is applied only when present and only for detailed
            // summaries.
            if (SumTypeEnum.DETAILED.getValue().equals(sumType) && filters.length > 2 && filters[2] != null) {
                balancDataSetDetail = balancDataSetDetail.filter(filters[2].toString());
            }
            inputList_compression.add(new DataSetInput(balancDataSetDetail));
            return inputList_compression.toArray(new Input[inputList_compression.size()]);
        } else {

            return inputList.toArray(new Input[inputList.size()]);
        }
    }

    private Input[] createBalCostAdjustDataNew(boolean costElementByCostAccount, Set<String> dims, QFilter[] qFilter) {
        ArrayList<Input> inputList = new ArrayList<>();


        // Both the cost account and the period must be chosen on the form; the casts and
        // getPkValue need non-null values.
        Long costAccountId = (Long) ((DynamicObject) getModel().getValue("costaccountfilter")).getPkValue();
        Long periodId = (Long) ((DynamicObject) getModel().getValue("periodfilter")).getPkValue();
        // Only the second filter is passed on; the first is not used by the adjustment query.
        DataSet costAdjustBill = ExceCostHelper.createCostAdjust_matched_BALEND(costElementByCostAccount, dims, new QFilter[]{qFilter[1]}, costAccountId, periodId, true);
        inputList.add(new DataSetInput(costAdjustBill));
        return inputList.toArray(new Input[inputList.size()]);
    }

    private QFilter getCurPeriodAdjFilter() {
        DynamicObject dataEntity = getModel().getDataEntity();
        DynamicObject calOrgFilter = dataEntity.getDynamicObject("calorgfilter");
        DynamicObject costAccountFilter = dataEntity.getDynamicObject("costaccountfilter");
        DynamicObject periodFilter = dataEntity.getDynamicObject("periodfilter");
        DynamicObjectCollection storageorgunitFilter = dataEntity.getDynamicObjectCollection("storageorgunitfilter");
        DynamicObjectCollection warehouseFilter = dataEntity.getDynamicObjectCollection("warehousefilter");
        DynamicObjectCollection locationFilter = dataEntity.getDynamicObjectCollection("locationfilter");
        String lotFilter = dataEntity.getString("lotfilter");

        DynamicObjectCollection projectFilter = dataEntity.getDynamicObjectCollection("projectfilter");
        DynamicObjectCollection configuredcodeFilter = dataEntity.getDynamicObjectCollection("configuredcodefilter");

        // Cost-account organization and cost account are required; each optional filter below is
        // added only when it is set and non-empty.
        QFilter filter = getBaseFilter(calOrgFilter.getLong("id"), costAccountFilter.getLong("id"));
        if (null != storageorgunitFilter && storageorgunitFilter.size() > 0) {
            Set<Object> pkSet = getMulDataPK(storageorgunitFilter);
            filter.and(new QFilter("entryentity.storageorgunit", "in", pkSet));
        }
        if (null != warehouseFilter && warehouseFilter.size() > 0) {
            Set<Object> pkSet = getMulDataPK(warehouseFilter);
            filter.and(new QFilter("entryentity.warehouse", "in", pkSet));
        }

        if (null != locationFilter && locationFilter.size() > 0) {
            Set<Object> pkSet = getMulDataPK(locationFilter);
            filter.and(new QFilter("entryentity.location", "in", pkSet));
        }

        if (null != periodFilter) {
            filter.and("period", "=", periodFilter.getPkValue());
        }
        if (StringUtils.isNotEmpty(lotFilter)) {
            // Lots are entered separated by semicolons; "L1;L2;L1" becomes the set {L1, L2}.
            String[] split = lotFilter.split(";");
            Set<String> lotSet = new HashSet<>(split.length);
            lotSet.addAll(Arrays.asList(split));
            filter.and("entryentity.lot", "in", lotSet);
        }
        if (null != projectFilter && projectFilter.size() > 0) {
            Set<Object> pkSet = getMulDataPK(projectFilter);
            filter.and("entryentity.project", "in", pkSet);
        }
        if (null != configuredcodeFilter && configuredcodeFilter.size() > 0) {
            Set<Object> pkSet = getMulDataPK(configuredcodeFilter);
            filter.and("entryentity.configuredcode", "in", pkSet);
        }
        DynamicObjectCollection materialFrom = getModel().getDataEntity().getDynamicObjectCollection("materialfrom");
        DynamicObject materialTo = getModel().getDataEntity().getDynamicObject("materialto");
        String matProp = "entryentity.material";
        QFilter matFilter = new MatFromToFilter().getMatFilter(materialFrom, materialTo, matProp);
        // The material from/to range is always added, whatever the other filters.
        filter.and(matFilter);
        return filter;
    }

    private String getBalSelectFields(List<Object> container, String sumType, boolean costElementByCostAccount) {
        String fields = ExceCostHelper.getBalanceFields(false, true, costElementByCostAccount);
        // Detailed mode keeps every balance field except currency and adds the group long number
        // and the balance id.
        if (SumTypeEnum.DETAILED.getValue().equals(sumType)) {
            StringBuilder sb = new StringBuilder();
            String[] f = fields.split(",");
            for (int i = 0; i < f.length; i++) {
                if (!"currency".equals(f[i])) {
                    if (i != f.length - 1) {
                        sb.append(f[i]).append(",");
                    } else {
                        sb.append(f[i]);
                    }
                }
            }
            fields = sb.toString();
            return fields + ",material.group.longnumber as mal_group_longnumber,id as balanceid";
        } else {
            // Non-detailed mode expects the container to hold the divide-basis set at index 0 and
            // the dimension set at index 1. Index 0 may be null or empty; index 1 must not be
            // null.
            Set<String> divideContainer = (Set<String>) container.get(0);
            Set<String> dimension = (Set<String>) container.get(1);
            Set<String> divide = new HashSet<>(16);
            if (divideContainer != null && divideContainer.size() > 0) {
                divide.addAll(divideContainer);
            }
            String[] calBalanceDimensionFields = fields.split(",");
            Set<String> calBalanceDimension = new HashSet<>(16);
            calBalanceDimension.addAll(Arrays.asList(calBalanceDimensionFields));
            // Balance fields left after removing the divide, dimension and currency columns. With
            // fields "material,owner,currency,baseqty", divide {owner} and dimension {material},
            // this leaves baseqty. The select becomes
            // "owner,material,baseqty,material.group.longnumber as mal_group_longnumber,calrange
            // as calrangeid,caldimension,id as balanceid".
            calBalanceDimension.removeAll(divide);
            calBalanceDimension.removeAll(dimension);
            calBalanceDimension.remove("currency");
            StringBuilder calBalBuilder = new StringBuilder();
            for (String calBalDimension : calBalanceDimension) {
                calBalBuilder.append(calBalDimension).append(",");
            }
            // Drops the trailing comma. This throws if no balance field remains after the
            // removals.
            String calBalFields = calBalBuilder.toString().substring(0, calBalBuilder.length() - 1);
            List<String> divideArray = new ArrayList<>(divide);
            List<String> dimensionArray = new ArrayList<>(dimension);
            String selectFields;
            if (divideArray.size() != 0) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < divideArray.size(); i++) {
                    if (i != divide.size() - 1) {
                        sb.append(divideArray.get(i)).append(",");
                    } else {
                        sb.append(divideArray.get(i));
                    }
                }
                if(!divideArray.isEmpty()){
                    sb.append(",");
                }
                for (int i = 0; i < dimensionArray.size(); i++) {
                    if (i != dimensionArray.size() - 1) {
                        sb.append(dimensionArray.get(i)).append(",");
                    } else {
                        sb.append(dimensionArray.get(i));
                    }
                }
                selectFields = sb.append(",").append(calBalFields).append(",material.group.longnumber as mal_group_longnumber,calrange as calrangeid,caldimension,id as balanceid").toString();
            } else {
                // Without divide fields, the full balance field list, currency included, is
                // selected unchanged.
                selectFields = fields + ",material.group.longnumber as mal_group_longnumber,id as balanceid";
            }
            return selectFields;
        }
    }

    private String getBalCostAdjustFields() {
        StringBuilder fields = new StringBuilder();
        fields.append("balanceid,");
        fields.append("costadjustbillid,");
        fields.append("costadjustbillno,");
        // Aliased to margin so the columns line up with fields2, which the detail join selects and
        // sums.
        fields.append("adjustamt as margin");
        return fields.toString();
    }
    private DataSet getDefaultEmptyDataSet() {
        String balName = "cal_balance";
        boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
        // The new balance model stores balances in cal_bal instead of cal_balance; this keeps the
        // empty result on the entity in use.
        if (isNewBalance) {
            balName = "cal_bal";
        }
        return QueryServiceHelper.queryDataSet(this.getClass().getName(), balName, "id", new QFilter[]{new QFilter("id", "=", 0)}, (String) null);
    }

    // Groups the audited calc ranges of the cost account by entry count; returns the entries of single-entry ranges, or null
    private DataSet splitCalRange(Object costAccountId, Map<String, List<Long>> divideAndCalRangeId, List<Long> moreThanOne, List<Long> equalOne, List<Long> entryEqualZero, Set<String> maxDivideContainer) {
        Map<Long, List<Long>> calRangeIdAndEntryId = new HashMap<>(16);
        QFilter qCalRange = new QFilter("costaccount", "=", costAccountId);
        // Only audited (status C) and enabled calc ranges of this cost account are considered.
        qCalRange.and("status", "=", "C");
        qCalRange.and("enable", "=", true);
        String calRangeSelectFields = "id,dividebasis.dividebasis,entry.id,entry.calorg,entry.owner,entry.location,entry.storageorgunit,entry.warehouse";
        DataSet calRangeDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bd_calrange", calRangeSelectFields, new QFilter[]{qCalRange}, (String) null);
        // Iterating calRangeDataSet below consumes it, so this copy is kept for the later
        // where/select over the same rows.
        DataSet standby = calRangeDataSet.copy();
        Set<Long> equalZero = new HashSet<>(16);
        for (Row row : calRangeDataSet) {
            String divide = row.getString("dividebasis.dividebasis");
            Long calRangeId = row.getLong("id");
            Long entryId = row.getLong("entry.id");
            if (calRangeId == null) {
                continue;
            }
            // Every divide-basis field seen is collected so the later select covers all of them;
            // divide must not be null here.
            maxDivideContainer.addAll(Arrays.asList(divide.split(",")));
            // An entry id of 0 marks a range with no entries. Such ranges are grouped by their
            // divide-basis string, while ranges with entries all go under the fixed key
            // "calrangeid".
            if (entryId == 0) {
                equalZero.add(calRangeId);
                if (!divideAndCalRangeId.containsKey(divide)) {
                    List<Long> calIds = new ArrayList<>(16);
                    calIds.add(calRangeId);
                    divideAndCalRangeId.put(divide, calIds);
                } else {
                    List<Long> calIds = divideAndCalRangeId.get(divide);
                    calIds.add(calRangeId);
                }
            } else {
                if (!divideAndCalRangeId.containsKey("calrangeid")) {
                    List<Long> calIds = new ArrayList<>(16);
                    calIds.add(calRangeId);
                    divideAndCalRangeId.put("calrangeid", calIds);
                } else {
                    List<Long> calIds = divideAndCalRangeId.get("calrangeid");
                    calIds.add(calRangeId);
                }
            }

            if (!calRangeIdAndEntryId.containsKey(calRangeId)) {
                List<Long> entryIds = new ArrayList<>(16);
                entryIds.add(entryId);
                calRangeIdAndEntryId.put(calRangeId, entryIds);
            } else {
                List<Long> entryIds = calRangeIdAndEntryId.get(calRangeId);
                entryIds.add(entryId);
            }
        }
        Set<Long> entryEqualOne = new HashSet<>(16);
        for (Map.Entry<Long, List<Long>> entry : calRangeIdAndEntryId.entrySet()) {
            if (entry.getValue().size() > 0) {
                if (entry.getValue().size() == 1) {
                    Long calRangeId = entry.getKey();
                    if (!equalZero.contains(calRangeId)) {
                        entryEqualOne.add(calRangeId);
                    }
                }
                // Despite its name, moreThanOne receives every range that has at least one real
                // entry, single-entry ranges included; only entry-less ranges are left out.
                if (!equalZero.contains(entry.getKey())) {
                    moreThanOne.add(entry.getKey());
                }
            }
        }
        entryEqualZero.addAll(equalZero);
        if (entryEqualOne.size() != 0) {
            equalOne.addAll(entryEqualOne);
            StringBuilder selectFields = new StringBuilder();
            selectFields.append("id,entry.id,");
            // Each divide-basis field must be one of the entry columns queried above, or the
            // select fails. For example, divide "owner,warehouse" gives
            // "id,entry.id,entry.owner,entry.warehouse".
            for (String field : maxDivideContainer) {
                selectFields.append("entry.").append(field).append(",");
            }
            String fields = selectFields.substring(0, selectFields.length() - 1);
            standby = standby.where(new QFilter("id", "in", entryEqualOne).toString()).select(fields);
            return standby;
        }
        // Null, not an empty dataset, means no range has exactly one entry; the list arguments are
        // still filled.
        return null;
    }

    private DataSet doDetailJoinOperation(DataSet balanceDataset, DataSet balanceCostadjustDataset) {
        // A left join keeps balances with no cost adjustment, with null adjustment columns.
        // Grouping on all balance columns plus the bill keys sums margin, so several adjustment
        // lines of one bill on one balance collapse into one row.
        DataSet dataSet = balanceDataset.join(balanceCostadjustDataset, JoinType.LEFT).on("id", "balanceid")
                .select(balanceDataset.getRowMeta().getFieldNames(), ArrayUtils.concatAll(fields2, new String[]{"exportflagbak"})).finish()
                .groupBy(ArrayUtils.concatAll(balanceDataset.getRowMeta().getFieldNames(), new String[]{"balanceid", "costadjustbillid", "costadjustbillno", "exportflag", "exportflagbak"}))
                .sum("margin").finish();
        return dataSet;
    }

}
