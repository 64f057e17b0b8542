package kd.fi.cal.formplugin.summary;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.helper.ExceCostHelper;
import kd.fi.cal.common.enums.SumTypeEnum;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.util.ArrayUtils;
import kd.fi.cal.formplugin.queryscheme.SchemeSettingPlugin;

public class ExceCostSummaryBillPlugin extends SchemeSettingPlugin implements BeforeF7SelectListener, ClickListener, HyperLinkClickListener, ProgresssListener {
    private static final Log logger = LogFactory.getLog(ExceCostSummaryBillPlugin.class);


    /***
     * 操作类型:单据出单
     */
    private void doExportBillOperation() {

        DynamicObject calOrg = getModel().getDataEntity().getDynamicObject("calorgfilter");
        long calOrgId = (long) calOrg.getLong("id");

        //勾选的分录行
        EntryGrid billEntryGrid = (EntryGrid) getView().getControl("entryentity");
        int[] selectRows = billEntryGrid.getSelectRows();

        Integer maxnumberentries = (Integer) SystemParamServiceHelper.getAppParameter("/KIUHEXROK3D", "10", calOrgId, 0L, "maxnumberentries");
        // At least one selected row, and no more than the configured maximum number of entries.
        if(selectRows.length < 1){
            throw new KDBizException(ResManager.loadKDString("请至少选择一行进行操作。", "ExceCostSummaryBillPlugin_3", "fi-cal-formplugin"));
        }
        if(selectRows.length > maxnumberentries.intValue()){
            throw new KDBizException(ResManager.loadKDString("勾选的条数不能超过参数设置的分录数。", "ExceCostSummaryBillPlugin_4", "fi-cal-formplugin"));
        }

        // Selection checks run before permission and data checks, so an empty or oversized
        // selection fails first.
        checkCalingBill();

        DynamicObject org = (DynamicObject)this.getModel().getValue("calorgfilter");
        Long orgId = (Long)org.getPkValue();
        Long userId = Long.valueOf(this.getPageCache().get("userId"));
        //出单权限
        chkExportBillPermission(orgId, userId, "08Q=15+7DA21", ResManager.loadKDString("出单", "ExceCostSummaryBillPlugin_2", "fi-cal-formplugin"));
        String currency = this.getPageCache().get("currencyfilter");
        // Currency data is loaded from the cost account's policy only when the page cache has no
        // currency yet.
        if(null == currency || "".equals(currency)){
            DynamicObject costAccountInfo = (DynamicObject)this.getModel().getDataEntity().getDynamicObject("costaccountfilter");
            if(costAccountInfo != null){
                String policyID = costAccountInfo.getString("calpolicy.id");
                this.loadCurrencyData(policyID);
            }
        }

        boolean costElementByCostAccount = false;
        boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
        DynamicObject accountDyc = (DynamicObject) getModel().getValue("costaccountfilter");
        Map<String, String> allElementMap = new HashMap<>();
        List<Long[]> costAllSubElements = new ArrayList<>();

        // Cost-element mode requires the new balance model and a chosen cost account. Otherwise
        // balanceids_tag is treated as a comma list.
        if(isNewBalance && accountDyc != null) {
            costElementByCostAccount = getAllElementInfo(accountDyc, allElementMap, costAllSubElements);
        }

        StringBuilder errorMsg = new StringBuilder(ResManager.loadKDString("出单失败：", "ExceCostSummaryBillPlugin_26", "fi-cal-formplugin"));


        //汇总方式
        String sumType = this.getPageCache().get("sumType");

        Map<String, DynamicObject> costAdjustBillMap = new HashMap<>(16);
        Map<String, Integer> costAdjustBillSeqMap = new HashMap<>(16);
        Set<Object> balanceids = new HashSet<>(16);
        List<DynamicObject> balanceCostAdjustBillList = new ArrayList<>(16);
        Map<Long, Integer> balanceIdAndChosenIndex = new HashMap<>(16);
        Map<Integer, Set<Long>> chosenIndexAndBalanceIds = new HashMap<>(16);
        Map<Integer, String> chosenIndexAndBillBizType = new HashMap<>(16);

        //勾选行的余额id
        Set<Long> allBalanceIdsForChosen = new HashSet<>(16);
        DynamicObjectCollection total = (DynamicObjectCollection)this.getModel().getValue("entryentity");
        // Per-row status indexed by entry row: 0 unselected, 1 selected, 2 pending special, 3
        // special with opposite-sign balances, 4 special handled through the detailed path, and
        // -1/-2/-3 rejected rows.
        int rowstatus[] = new int[total.size()];

        Set<Integer> billtype_empty_index = new HashSet<>();

        Set<Integer> afteramt_index_error = new HashSet<>();

        Set<String> subElement_disabled_error = new HashSet<>();

        Set<Long> subElement_delete_error = new HashSet<>();

        for (int i : selectRows) {
            rowstatus[i] = 1;
            String balanceidsTag = ((DynamicObject) total.get(i)).getString("balanceids_tag");
            if(costElementByCostAccount){
                //balanceids_tag 为 JSON 二维数组，元素以#分隔，首段为余额id
                List<Object> list = JSONObject.parseObject(balanceidsTag, List.class);
                for (Object s : list) {
                    List<String> balid_eid_sid_qty_amts = JSONObject.parseObject(s.toString(), List.class);
                    for(String cur : balid_eid_sid_qty_amts){
                        String[] balid_eid_sid_qty_amt = cur.split("#");
                        // An empty first segment maps to 0 and is skipped, so it never reaches the
                        // id filter.
                        Long balanceId = StringUtils.isEmpty(balid_eid_sid_qty_amt[0]) ? 0L : Long.parseLong(balid_eid_sid_qty_amt[0]);
                        if (balanceId != 0L) {
                            allBalanceIdsForChosen.add(balanceId);
                        }
                    }
                }
            }else{
                // Outside cost-element mode the tag is a plain comma-separated id list. Empty
                // items are skipped.
                String[] balanceIds = balanceidsTag.split(",");
                for (String balanceIdStr : balanceIds) {
                    Long balanceId = StringUtils.isEmpty(balanceIdStr) ? 0L : Long.parseLong(balanceIdStr);
                    if (balanceId != 0L) {
                        allBalanceIdsForChosen.add(balanceId);
                    }
                }
            }

            Object billtype = ((DynamicObject) total.get(i)).get("billtype");
            if(billtype == null){
                billtype_empty_index.add(i);
            }

            BigDecimal periodendqty = ((DynamicObject) total.get(i)).getBigDecimal("periodendqty");
            BigDecimal afteramount = ((DynamicObject) total.get(i)).getBigDecimal("afteramount");
            // A row is rejected only when quantity is exactly zero and the adjusted amount is
            // non-zero. A null in either value skips this check.
            if(periodendqty != null && BigDecimal.ZERO.compareTo(periodendqty) == 0 && afteramount != null && BigDecimal.ZERO.compareTo(afteramount) != 0){
                afteramt_index_error.add(i);
            }
        }


        if(!allBalanceIdsForChosen.isEmpty()){
            DynamicObject costaccount = (DynamicObject)this.getModel().getDataEntity().getDynamicObject("costaccountfilter");
            DynamicObject periodObject = (DynamicObject)this.getModel().getDataEntity().getDynamicObject("periodfilter");
            QFilter balFilter = new QFilter("id", "in", allBalanceIdsForChosen);
            DataSet balanceDataSet = ExceCostHelper.buildBalanceData(balFilter, costElementByCostAccount);
            //调整单过滤维度字段
            Set<String> balDimFields = ExceCostHelper.getBalDimFields(sumType, false);

            DataSet costAdjust_matched = ExceCostHelper.createCostAdjust_matched_BALEND(costElementByCostAccount, balDimFields, new QFilter[0],
                    (Long)costaccount.getPkValue(), (Long)periodObject.getPkValue(), false);

            // The join keys are exactly the dimension fields for the current sum type.
            JoinDataSet joinDataSet = balanceDataSet.join(costAdjust_matched);
            for (String balDimField : balDimFields) {
                joinDataSet.on(balDimField, balDimField);
            }
            DataSet dataSet = joinDataSet.select(balanceDataSet.getRowMeta().getFieldNames(), new String[]{"costadjustbillid","costadjustbillno","exportflag","exportflagbak","margin"}).finish();

            DataSet detailDatasetX = dataSet.groupBy((String[]) ArrayUtils.concatAll(balanceDataSet.getRowMeta().getFieldNames(), new String[][]{{"costadjustbillid","costadjustbillno","exportflag","exportflagbak"}}))
                    .sum("margin").finish();

            // Any match between a selected balance and an existing cost adjust bill on the
            // dimension fields aborts the export.
            if(!detailDatasetX.isEmpty()){
                throw new KDBizException(ResManager.loadKDString("出单失败，数据已出单请刷新后再操作。", "ExceExportBillTask_6", "fi-cal-formplugin"));
            }
        }

        if(!billtype_empty_index.isEmpty()){
            StringBuilder sb = new StringBuilder();
            for (Integer index : billtype_empty_index) {
                sb.append(index + 1).append("、");
            }
            // Drops the trailing separator. For rows 0 and 2 the text becomes "1、3", because
            // indexes are shown 1-based.
            String errIndex = sb.length() > 1 ? sb.substring(0, sb.length() - 1) : sb.toString();
            String msg_detail = String.format(ResManager.loadKDString("第%1$s行单据类型为空，不允许出单", "ExceCostSummaryBillPlugin_38", "fi-cal-formplugin"), errIndex);
            throw new KDBizException(msg_detail);
        }

        if(!afteramt_index_error.isEmpty()){
            StringBuilder sb = new StringBuilder();
            for (Integer index : afteramt_index_error) {
                sb.append(index + 1).append("、");
            }
            String errIndex = sb.length() > 1 ? sb.substring(0, sb.length() - 1) : sb.toString();
            String msg_detail = String.format(ResManager.loadKDString("第%1$s行数量=0，调整后的金额不为0，不允许出单调整", "ExceCostSummaryBillPlugin_39", "fi-cal-formplugin"), errIndex);
            throw new KDBizException(msg_detail);
        }

        DataSet detailDataSet = null;
        // Only this sum type refines the row statuses. For any other sum type every selected row
        // stays at 1 and goes straight to the normal adjustment path below.
        if (SumTypeEnum.HUAFENYIJU.getValue().equals(sumType)) {
            for (int i : selectRows) {
                DynamicObjectCollection entryentitys = (DynamicObjectCollection)this.getModel().getValue("entryentity");
                DynamicObject row = (DynamicObject)entryentitys.get(i);
                Set<Long> ids = new HashSet<>(16);
                String balanceIdsStr = row.getString("balanceids_tag");
                String[] balanceIds;
                boolean all_costelement_amt_zero = true;
                if(costElementByCostAccount){
                    Set<String> allBalanceIds = new HashSet<>();
                    List<Object> list = JSONObject.parseObject(balanceIdsStr, List.class);
                    for (Object o : list) {
                        List<String> balid_eid_sid_qty_amts = JSONObject.parseObject(o.toString(), List.class);
                        for(String str : balid_eid_sid_qty_amts){
                            String[] balid_eid_sid_qty_amt = str.split("#");
                            allBalanceIds.add(balid_eid_sid_qty_amt[0]);
                            if(BigDecimal.ZERO.compareTo(new BigDecimal(balid_eid_sid_qty_amt[4])) != 0) {}
                        }
                    }
                    balanceIds = allBalanceIds.toArray(new String[0]);
                }else{
                    balanceIds = balanceIdsStr.split(",");
                    BigDecimal periodendactualcost = row.getBigDecimal("periodendactualcost");
                    if(BigDecimal.ZERO.compareTo(periodendactualcost) != 0)
                        all_costelement_amt_zero = false;
                }
                for (String balanceIdStr : balanceIds) {
                    Long balanceId = StringUtils.isEmpty(balanceIdStr) ? 0L : Long.parseLong(balanceIdStr);
                    if (balanceId != 0L) {
                        ids.add(balanceId);
                        balanceIdAndChosenIndex.put(balanceId, i);
                    }
                }
                chosenIndexAndBalanceIds.put(i, ids);
                String bizType = row.getString("biztype");
                // billtype is non-null here because rows with an empty bill type were already
                // rejected above.
                String billType = String.valueOf(row.getDynamicObject("billtype").get("id"));
                chosenIndexAndBillBizType.put(i, bizType+"#"+billType);

                BigDecimal afteramount = row.getBigDecimal("afteramount");
                BigDecimal periodendqtyTotal = row.getBigDecimal("periodendqty");
                BigDecimal periodendactualcost = row.getBigDecimal("periodendactualcost");

                //汇总数量和金额均为0时，检测明细数量是否不为0
                if(costElementByCostAccount &&  BigDecimal.ZERO.compareTo(periodendqtyTotal) == 0 && BigDecimal.ZERO.compareTo(periodendactualcost) == 0){
                    String balanceids_tag = row.getString("balanceids_tag");
                    if(!StringUtils.isEmpty(balanceids_tag)){
                        List<List<String>> group = JSONObject.parseObject(balanceids_tag, List.class);

                        boolean breakFlag = false;
                        for (List<String> list : group) {
                            if(breakFlag) break;
                            for(String s : list){
                                String[] split = s.split("#");
                                if(!StringUtils.isEmpty(split[3]) && BigDecimal.ZERO.compareTo(new BigDecimal(split[3])) != 0){
                                    rowstatus[i] = -3;
                                    breakFlag = true;
                                    break;
                                }
                            }
                        }
                    }
                }

                //不能出单的情况:1.数量为0，金额不为0  2.数量不为0，金额为0

                if(costElementByCostAccount && BigDecimal.ZERO.compareTo(afteramount) != 0 && BigDecimal.ZERO.compareTo(periodendactualcost) != 0 && BigDecimal.ZERO.compareTo(periodendqtyTotal) == 0 && rowstatus[i] == 1){
                    rowstatus[i] = -1;
                }

                //期末金额为0，数量不为0，调整后的金额为0，不允许出单调整。
                if(costElementByCostAccount && all_costelement_amt_zero && BigDecimal.ZERO.compareTo(periodendactualcost) == 0 && BigDecimal.ZERO.compareTo(periodendqtyTotal) != 0 && BigDecimal.ZERO.compareTo(afteramount) == 0 && rowstatus[i] == 1){
                    rowstatus[i] = -2;
                }
                if(!costElementByCostAccount && BigDecimal.ZERO.compareTo(periodendactualcost) == 0 && BigDecimal.ZERO.compareTo(periodendqtyTotal) != 0 && BigDecimal.ZERO.compareTo(afteramount) == 0 && rowstatus[i] == 1){
                    rowstatus[i] = -2;
                }
                //调整后的金额=0且数量不为0，标记为待特殊处理
                if(afteramount.compareTo(BigDecimal.ZERO) == 0 && periodendqtyTotal.compareTo(BigDecimal.ZERO) != 0 && rowstatus[i] == 1 && !costElementByCostAccount){
                    rowstatus[i] = 2;
                }
            }
            //待特殊处理的行包括的id
            Set<Long> allBalanceIds_entry = new HashSet<>(16);
            for (Map.Entry<Integer, Set<Long>> entry : chosenIndexAndBalanceIds.entrySet()) {
                int index = entry.getKey();
                if (rowstatus[index] == 2) {
                    allBalanceIds_entry.addAll(chosenIndexAndBalanceIds.get(index));
                }
            }
            Set<Long> specialIds = new HashSet<>(16);
            Set<Long> allBalanceIds = new HashSet<>(16);
            allBalanceIds.addAll(allBalanceIds_entry);
            // Only balances of rows in status 2 are queried. If no row is pending, no special
            // handling happens.
            if (!allBalanceIds.isEmpty()){
                QFilter qfilter = new QFilter("id", "in", allBalanceIds);
                DataSet dys;
                //额外查询 （数量为负，金额为正）/（数量为正，金额为负）
                dys = ExceCostHelper.getCalBal_balanceDataSet(costElementByCostAccount, qfilter, isNewBalance);

                if(dys != null){
                    for(Row dy : dys){
                        Set<Integer> cur_chosenIndexs = new HashSet<>();
                        if(costElementByCostAccount){
                            String cur_balanceids = dy.getString("balanceids");
                            for (String s : cur_balanceids.split(",")) {
                                if(!StringUtils.isEmpty(s)){
                                    // In cost-element mode one result row can carry several
                                    // comma-separated balance ids, possibly from different chosen
                                    // rows.
                                    Integer chosenIndex = balanceIdAndChosenIndex.get(Long.parseLong(s));
                                    cur_chosenIndexs.add(chosenIndex);
                                }
                            }
                        }else{
                            long balanceId = dy.getLong("id");
                            Integer chosenIndex = balanceIdAndChosenIndex.get(balanceId);
                            cur_chosenIndexs.add(chosenIndex);
                        }

                        String periodEndQtyField = "periodendqty";
                        String periodEndActualCostField = "periodendactualcost";
                        // The new balance model stores period-end values under different field
                        // names. Cost-element mode always reads the periodend fields, whichever
                        // model is in use.
                        if(isNewBalance){
                            periodEndQtyField = "baseqty_bal";
                            periodEndActualCostField = "actualcost_bal";
                        }
                        if(costElementByCostAccount){
                            periodEndQtyField = "periodendqty";
                            periodEndActualCostField = "periodendactualcost";
                        }
                        BigDecimal periodendqty = dy.getBigDecimal(periodEndQtyField);
                        BigDecimal periodendactualcost = dy.getBigDecimal(periodEndActualCostField);
                        // Negative quantity with positive cost.
                        Boolean isExce3 = periodendqty.compareTo(BigDecimal.ZERO) < 0 && periodendactualcost.compareTo(BigDecimal.ZERO) > 0;
                        // Positive quantity with negative cost.
                        Boolean isExce4 = periodendqty.compareTo(BigDecimal.ZERO) > 0 && periodendactualcost.compareTo(BigDecimal.ZERO) < 0;
                        if(isExce3 || isExce4){
                            for(Integer chosenIndex : cur_chosenIndexs){
                                // A pending row becomes special as soon as any one of its balances
                                // has opposite-sign quantity and cost. From then on, all of that
                                // row's balances are exported together.
                                if(rowstatus[chosenIndex] == 2)
                                    rowstatus[chosenIndex] = 3;
                                //有数量为负金额为正/数量为正金额为负的余额时，该行的余额一起出单
                                if(rowstatus[chosenIndex] == 3)
                                    specialIds.addAll(chosenIndexAndBalanceIds.get(chosenIndex));
                            }
                        }
                    }
                } else {
                    // A null result for a non-empty id set aborts the whole export.
                    throw new KDBizException("cal_bal is Empty");
                }
            }

            if (!specialIds.isEmpty()){
                //特殊处理包括的id
                DynamicObject entity = (DynamicObject)this.getModel().getDataEntity();
                QFilter[] filters = this.buildBalanceFilter(entity, Boolean.FALSE);
                filters[0].and("id", "in", specialIds);
                DynamicObject costAccountInfo = (DynamicObject)this.getModel().getDataEntity().getDynamicObject("costaccountfilter");
                detailDataSet = this.getBalanceAndCostAdjust(filters, SumTypeEnum.DETAILED.getValue(), null, costAccountInfo, Boolean.FALSE, costElementByCostAccount);

                //特殊处理数量为0，金额不为0的情况
                for (Row row : detailDataSet.copy()) {
                    Long balanceId = row.getLong("id");
                    BigDecimal qty = row.getBigDecimal("periodendqty");
                    BigDecimal money = row.getBigDecimal("periodendactualcost");
                    // A special balance with zero quantity and non-zero cost moves its whole row
                    // from 3 to 4. Such rows skip the normal path and are adjusted balance by
                    // balance below.
                    if((BigDecimal.ZERO.compareTo(qty) == 0) && !(BigDecimal.ZERO.compareTo(money) == 0)){
                        Integer index = balanceIdAndChosenIndex.get(balanceId);
                        if(rowstatus[index] == 3){
                            rowstatus[index] = 4;
                        }
                    }
                }

            }
        }

        //合并可以出单的错误id
        Set<Long> errorBalanceIds = new HashSet<>(16);
        for (int i = 0; i < rowstatus.length; i++) {
            if(rowstatus[i] == 4){
                Set<Long> balanceIds = chosenIndexAndBalanceIds.get(i);
                errorBalanceIds.addAll(balanceIds);
            }
        }

        int i = 0;
        Set<Integer> errorIndex_detail = new HashSet<>();
        Set<Integer> errorIndex_amtZero = new HashSet<>();
        Set<Integer> errorIndex_qtyZero = new HashSet<>();
        for (; i < rowstatus.length; i++) {
            // Statuses 1, 2 and 3 go through the normal per-row adjustment. Status 4 rows are
            // handled by the detailed loop further down.
            if(rowstatus[i] != 4){
                if(rowstatus[i] > 0 && rowstatus[i] != 4){
                    DynamicObject entryentity = total.get(i);
                    logger.info("excecostsummary-normal-export : {}", i);
                    calculateAdjust(errorMsg, sumType, costAdjustBillMap, costAdjustBillSeqMap, balanceids, balanceCostAdjustBillList,
                            entryentity , i, Boolean.TRUE , costElementByCostAccount, costAllSubElements,  null, subElement_disabled_error, subElement_delete_error, allElementMap);
                }
                // Rows marked -1 are collected rather than thrown and are passed on to the export
                // job.
                if(rowstatus[i] == -1){
                    errorIndex_detail.add(i);
                }
                if(rowstatus[i] == -2){
                    errorIndex_amtZero.add(i);
                }
                if(rowstatus[i] == -3){
                    errorIndex_qtyZero.add(i);
                }
            }
        }

        // Only balances of status-4 rows are turned into detailed adjustment lines, without regard
        // to accounting dimensions.
        if(!errorBalanceIds.isEmpty() && detailDataSet != null){
            detailDataSet = detailDataSet.filter(new QFilter("id", "in", errorBalanceIds).toString());
            //特殊情况的批量生成调整单（不用考虑核算维度）
            //1.数量为正，金额为负
            //2.数量为负，金额为正,差额等于金额的负数
            DynamicObjectCollection rows = ORM.create().toPlainDynamicObjectCollection(detailDataSet);
            for(int j =0;j<rows.size();j++){
                DynamicObject entryentity = (DynamicObject)rows.get(j);
                BigDecimal periodendactualcost1 = entryentity.getBigDecimal("periodendactualcost");
                // The margin is the negated period-end cost. A cost of 150.00 gives a margin of
                // -150.00, which brings the balance amount to zero.
                BigDecimal margin = BigDecimal.ZERO.subtract(periodendactualcost1 == null ? BigDecimal.ZERO : periodendactualcost1);
                entryentity.set("margin", margin);
                // Balances whose cost is already zero produce no adjustment line.
                if(BigDecimal.ZERO.compareTo(margin) != 0){
                    // Maps the balance id to its chosen row, then to that row's
                    // "biztype#billtypeId" recorded in the classification loop.
                    String[] bizBillType = chosenIndexAndBillBizType.get(balanceIdAndChosenIndex.get(entryentity.getLong("id"))).split("#");
                    // At this point i equals rowstatus.length, so the index passed is at least
                    // rowCount + 1000. With 20 rows, the first special balance gets 1020, above
                    // every real row index used in the loop above.
                    this.calculateAdjust(errorMsg, SumTypeEnum.DETAILED.getValue(), costAdjustBillMap, costAdjustBillSeqMap, balanceids, balanceCostAdjustBillList, entryentity, i + 1000 + j, Boolean.FALSE, costElementByCostAccount, costAllSubElements, bizBillType, subElement_disabled_error, subElement_delete_error, allElementMap);
                }
            }
        }


        // Deleted sub-elements are reported first. The disabled message is shown only when nothing
        // was deleted.
        if(!subElement_delete_error.isEmpty() || !subElement_disabled_error.isEmpty()){
            StringBuilder sb_delete = new StringBuilder();
            for (Long subElementId : subElement_delete_error) {
                sb_delete.append(subElementId).append(",");
            }
            String delete_errMsg = sb_delete.length() > 1 ? sb_delete.substring(0, sb_delete.length() - 1) : sb_delete.toString();
            String delete_detail = String.format(ResManager.loadKDString("%1$s子要素已被删除，出单失败！", "ExceCostSummaryBillPlugin_41", "fi-cal-formplugin"), delete_errMsg);

            StringBuilder sb_disable = new StringBuilder();
            for (String name_number : subElement_disabled_error) {
                sb_disable.append(name_number).append(",");
            }
            String disable_errMsg = sb_disable.length() > 1 ? sb_disable.substring(0, sb_disable.length() - 1) : sb_disable.toString();
            String disable_detail = String.format(ResManager.loadKDString("%1$s子要素已被禁用，出单失败！", "ExceCostSummaryBillPlugin_42", "fi-cal-formplugin"), disable_errMsg);

            if(!subElement_delete_error.isEmpty()){
                throw new KDBizException(delete_detail);
            }
            if(!subElement_disabled_error.isEmpty()){
                throw new KDBizException(disable_detail);
            }
        }

        // Any -2 row aborts the export before doExportBillJob is reached, even though other rows
        // were already processed above.
        if(!errorIndex_amtZero.isEmpty() && SumTypeEnum.HUAFENYIJU.getValue().equals(sumType)){
            StringBuilder sb = new StringBuilder();
            for (int selectRow : errorIndex_amtZero) {
                sb.append(selectRow + 1).append("、");
            }
            String infoMsg = sb.length() > 1 ? sb.substring(0, sb.length() - 1) : sb.toString();
            String msg = String.format(ResManager.loadKDString("第%1$s行差额=0不允许出单。  ", "ExceCostSummaryBillPlugin_7", "fi-cal-formplugin"), infoMsg);
            throw new KDBizException(msg);
        }

        // Any -3 row also aborts the export before the job runs.
        if(!errorIndex_qtyZero.isEmpty() && SumTypeEnum.HUAFENYIJU.getValue().equals(sumType)){
            StringBuilder sb = new StringBuilder();
            for (int selectRow : errorIndex_amtZero) {
                sb.append(selectRow + 1).append("、");
            }
            String infoMsg = sb.length() > 1 ? sb.substring(0, sb.length() - 1) : sb.toString();

            String msg = String.format(ResManager.loadKDString("明细数量不为0差额=0，不允许出单！", "ExceCostSummaryBillPlugin_53", "fi-cal-formplugin"), infoMsg);

            throw new KDBizException(msg);
        }

        // The job receives the collected adjust bills, the balance ids and the -1 row indexes.
        this.doExportBillJob(balanceids, costAdjustBillMap.values(), balanceCostAdjustBillList, userId, calOrgId, errorIndex_detail, costElementByCostAccount);
    }
}
