package kd.fi.cal.formplugin.summary;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.helper.ExceCostHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.SumTypeEnum;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.formplugin.queryscheme.SchemeSettingPlugin;

/**
 * 异常成本汇总单
 */
public class ExceCostSummaryBillPlugin extends SchemeSettingPlugin implements BeforeF7SelectListener, ClickListener, HyperLinkClickListener, ProgresssListener {

    /**
     * Adds cost adjustment entries for one summary row. Entries go onto one bill per biztype and
     * billtype pair, and each bill has its own running entry seq. Every balance touched is added
     * to balanceids, and balances that end up with a zero margin are removed again. Throws when
     * the row may not produce a bill.
     */
    private void calculateAdjust(StringBuilder errorMsg, String sumType, Map<String, DynamicObject> costAdjustBillMap, Map<String, Integer> costAdjustBillSeqMap, Set<Object> balanceids, List<DynamicObject> balanceCostAdjustBillList, DynamicObject summaryEntryEntity, int index, boolean isNormal, boolean costElementByCostAccount, List<Long[]> costAllSubElements, String[] bizAndBilltype, Set<String> subElement_disabled_error, Set<Long> subElement_delete_error, Map<String, String> dupSet) {
        boolean balCompress = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_BAL_DATA_COMPRESSION);
        // Rows that are not normal have no adjusted amount, so neither direction check can fire
        // for them.
        BigDecimal afteramount = isNormal ? summaryEntryEntity.getBigDecimal("afteramount") : BigDecimal.ZERO;
        BigDecimal marginTotal = summaryEntryEntity.getBigDecimal("margin");
        BigDecimal periodendqtyTotal = summaryEntryEntity.getBigDecimal("periodendqty");
        // The signs of quantity and adjusted amount must not point in opposite directions. A
        // negative quantity with a positive amount, or the reverse, goes to the final error
        // branch. A zero amount or a zero quantity never counts as a mismatch.
        Boolean isExce1 = periodendqtyTotal.compareTo(BigDecimal.ZERO) < 0 && afteramount.compareTo(BigDecimal.ZERO) > 0;
        Boolean isExce2 = periodendqtyTotal.compareTo(BigDecimal.ZERO) > 0 && afteramount.compareTo(BigDecimal.ZERO) < 0;
        // In detailed mode a zero margin is rejected. When elements follow the cost account, it is
        // rejected only if the end quantity is non-zero as well.
        if (marginTotal.compareTo(BigDecimal.ZERO) == 0 && SumTypeEnum.DETAILED.getValue().equals(sumType) && !costElementByCostAccount) {
            String msg = String.format(ResManager.loadKDString("第%1$s行差额=0不允许出单。  ", "ExceCostSummaryBillPlugin_7", "fi-cal-formplugin"), index + 1);
            throw new KDBizException(msg);
        } else if (marginTotal.compareTo(BigDecimal.ZERO) == 0 && SumTypeEnum.DETAILED.getValue().equals(sumType) && costElementByCostAccount && BigDecimal.ZERO.compareTo(periodendqtyTotal) != 0) {
            String msg = String.format(ResManager.loadKDString("第%1$s行差额=0不允许出单。  ", "ExceCostSummaryBillPlugin_7", "fi-cal-formplugin"), index + 1);
            throw new KDBizException(msg);
        } else if (!isExce1 && !isExce2) {
            String biztype = isNormal ? summaryEntryEntity.getString("biztype") : bizAndBilltype[0];
            Long billtype = isNormal ? (Long) getBaseDataValue(summaryEntryEntity, "billtype") : Long.parseLong(bizAndBilltype[1]);
            // This key groups the rows into bills, for example "B_123". The same key is used for
            // the seq map.
            String billKey = biztype + "_" + billtype;
            DynamicObject costAdjustBill = costAdjustBillMap.get(billKey);
            Integer seq = costAdjustBillSeqMap.get(billKey);

            // The first row for a key creates the bill head and starts its seq at 1. Every entry
            // written afterwards stores the next seq back into the map.
            if (costAdjustBill == null) {
                seq = 1;
                costAdjustBill = createCostAdjustHead(biztype, billtype, costElementByCostAccount);
                costAdjustBillMap.put(billKey, costAdjustBill);
                costAdjustBillSeqMap.put(billKey, seq);
            }
            //单个余额调整的暂存
            Map<Long, Long> balanceId_subElementId = new HashMap<>();
            Map<Long, Long> balanceId_elementId = new HashMap<>();
            Map<Long, BigDecimal> balanceId_subamt = new HashMap<>();
            Map<Long, BigDecimal> balanceId_detail_calsubamt = new HashMap<>();

            //按明细出，单个余额调整
            if (SumTypeEnum.DETAILED.getValue().equals(sumType) && !costElementByCostAccount) {
                // A normal row points to its balance through balanceid. Any other row is itself
                // the balance and uses its own id.
                Long balanceId = isNormal ? summaryEntryEntity.getLong("balanceid") : summaryEntryEntity.getLong("id");
                balanceids.add(balanceId);
                QFilter qf = new QFilter("id", "=", balanceId);
                String fields = ExceCostHelper.getBalanceFields(false, false, false);
                String entityName = "cal_balance";
                if (CalBalanceModelHelper.isNewBalance()) {
                    entityName = "cal_bal";
                }
                DynamicObject[] dys = BusinessDataServiceHelper.load(entityName, fields, new QFilter[]{qf});
                // Exactly one balance is expected for the id, because dys[0] is read without a
                // check.
                costAdjustBill = createCostAdjustEntry(costAdjustBill, summaryEntryEntity, dys[0], null, biztype, seq, sumType, false, null, null, null, null, costAllSubElements, null, null, dupSet);
                seq++;
                costAdjustBillSeqMap.put(billKey, seq);
                marginTotal = biztype.equals("B") ? marginTotal.multiply(new BigDecimal(-1)) : marginTotal;
            } else {//按余额出单
                //查出所有余额数据
                List<Long> entryBalIds = new ArrayList<Long>(16);
                String periodEndQtyField = "periodendqty";
                String periodEndActualCostField = "periodendactualcost";
                // Only the new balance model without cost-account elements reads the baseqty_bal
                // and actualcost_bal fields. All other cases keep the period-end fields.
                if (CalBalanceModelHelper.isNewBalance()) {
                    if (costElementByCostAccount) {
                        periodEndQtyField = "periodendqty";
                        periodEndActualCostField = "periodendactualcost";
                    } else {
                        periodEndQtyField = "baseqty_bal";
                        periodEndActualCostField = "actualcost_bal";
                    }
                }

                List<List<String>> group_balid_eid_sid_qty_amts = new ArrayList<List<String>>();

                DataSet balanceDataSet1 = null;
                //期末数量、金额均为0的余额
                DataSet balanceDataSet_qty_amt_zero = null;
                DataSet balanceDataSet_rest = null;
                if (costElementByCostAccount) {
                    String balanceids_tag = summaryEntryEntity.getString("balanceids_tag");
                    // In this mode balanceids_tag is a JSON list of groups. Each group is a list
                    // of strings of the form "balanceId#elementId#subElementId#qty#amount".
                    List<Object> list = (List<Object>) JSONObject.parseObject(balanceids_tag, List.class);
                    for (Object o : list) {
                        List<String> id_eid_sid_qty_amts = (List<String>) JSONObject.parseObject(o.toString(), List.class);
                        group_balid_eid_sid_qty_amts.add(id_eid_sid_qty_amts);
                    }
                    for (List<String> id_eid_sid_qty_amts : group_balid_eid_sid_qty_amts) {
                        for (String str : id_eid_sid_qty_amts) {
                            String[] id_eid_sid_qty_amt = str.split("#");
                            entryBalIds.add(Long.valueOf(id_eid_sid_qty_amt[0]));

                            // With compressed balances, only sub-elements with a non-zero amount
                            // are recorded. Without compression, every sub-element is recorded.
                            // The maps are keyed by balance id, so a later entry for the same id
                            // overwrites an earlier one.
                            if (balCompress) {
                                if (BigDecimal.ZERO.compareTo(new BigDecimal(id_eid_sid_qty_amt[4])) != 0) {
                                    balanceId_elementId.put(Long.parseLong(id_eid_sid_qty_amt[0]),
                                            Long.parseLong(id_eid_sid_qty_amt[1]));
                                    balanceId_subElementId.put(Long.parseLong(id_eid_sid_qty_amt[0]),
                                            Long.parseLong(id_eid_sid_qty_amt[2]));
                                    balanceId_subamt.put(Long.parseLong(id_eid_sid_qty_amt[0]),
                                            new BigDecimal(id_eid_sid_qty_amt[4]));
                                }
                            } else {
                                balanceId_elementId.put(Long.parseLong(id_eid_sid_qty_amt[0]),
                                        Long.parseLong(id_eid_sid_qty_amt[1]));
                                balanceId_subElementId.put(Long.parseLong(id_eid_sid_qty_amt[0]),
                                        Long.parseLong(id_eid_sid_qty_amt[2]));
                                balanceId_subamt.put(Long.parseLong(id_eid_sid_qty_amt[0]),
                                        new BigDecimal(id_eid_sid_qty_amt[4]));
                            }

                        }
                    }
                    // With compressed balances, a group whose quantities are all non-zero but
                    // whose amounts are all zero registered nothing in the loop above. Such a
                    // group is mapped only through its default material element and sub-element
                    // row, so it still has an element to adjust.
                    if (balCompress) {
                        Long[] defaultMaterialElements = CostElementHelper.getDefaultMaterialElements();
                        // This key is compared with "elementId#subElementId" from the tag, so
                        // index 1 has to match the element id and index 0 the sub-element id.
                        String defaultKey = defaultMaterialElements[1] + "#" + defaultMaterialElements[0];
                        for (List<String> id_eid_sid_qty_amts : group_balid_eid_sid_qty_amts) {
                            BigDecimal cur_group_amtsum = BigDecimal.ZERO;
                            BigDecimal cur_group_qtysum = BigDecimal.ZERO;
                            boolean cur_group_allamt_zero = true;
                            boolean cur_group_allqty_not_zero = true;
                            for (String str : id_eid_sid_qty_amts) {
                                String[] id_eid_sid_qty_amt = str.split("#");
                                cur_group_amtsum = cur_group_amtsum.add(new BigDecimal(id_eid_sid_qty_amt[4]));
                                if (BigDecimal.ZERO.compareTo(new BigDecimal(id_eid_sid_qty_amt[4])) != 0) {
                                    cur_group_allamt_zero = false;
                                }
                                if (BigDecimal.ZERO.compareTo(new BigDecimal(id_eid_sid_qty_amt[3])) == 0) {
                                    cur_group_allqty_not_zero = false;
                                }
                                cur_group_qtysum = cur_group_qtysum.add(new BigDecimal(id_eid_sid_qty_amt[3]));
                            }
                            if (BigDecimal.ZERO.compareTo(cur_group_qtysum) != 0 && cur_group_allqty_not_zero && cur_group_allamt_zero && BigDecimal.ZERO.compareTo(cur_group_amtsum) == 0) {
                                for (String str : id_eid_sid_qty_amts) {
                                    String[] id_eid_sid_qty_amt = str.split("#");
                                    String eid_sid_key = id_eid_sid_qty_amt[1] + "#" + id_eid_sid_qty_amt[2];
                                    if (defaultKey.equals(eid_sid_key)) {
                                        balanceId_elementId.put(Long.parseLong(id_eid_sid_qty_amt[0]),
                                                Long.parseLong(id_eid_sid_qty_amt[1]));
                                        balanceId_subElementId.put(Long.parseLong(id_eid_sid_qty_amt[0]),
                                                Long.parseLong(id_eid_sid_qty_amt[2]));
                                        balanceId_subamt.put(Long.parseLong(id_eid_sid_qty_amt[0]),
                                                new BigDecimal(id_eid_sid_qty_amt[4]));
                                    }
                                }
                            }
                        }
                    }
                    balanceids.addAll(entryBalIds);

                    for (List<String> group_list : group_balid_eid_sid_qty_amts) {
                        List<Long> cur_balIds = new ArrayList<>(16);
                        for (String s : group_list) {
                            String[] balId_eid_sid_qty_amt = s.split("#");
                            cur_balIds.add(Long.valueOf(balId_eid_sid_qty_amt[0]));
                        }
                        QFilter qFilters = new QFilter("id", "in", cur_balIds);
                        new ExceCostHelper();
                        DataSet curDataSet = ExceCostHelper.buildBalanceData(qFilters, true);
                        // The code reads index 0 as rows with zero quantity and non-zero cost,
                        // index 1 as rows with zero quantity and zero cost, and index 2 as the
                        // rows that match neither filter.
                        DataSet[] qty_amt_dataSet = curDataSet.splitByFilter(new String[]{(new QFilter(periodEndQtyField, "=", 0)).and(new QFilter(periodEndActualCostField, "!=", 0)).toString(), (new QFilter(periodEndQtyField, "=", 0)).and(new QFilter(periodEndActualCostField, "=", 0)).toString()}, true);
                        curDataSet = qty_amt_dataSet[0];
                        DataSet curDataSet_qty_amt_zero = qty_amt_dataSet[1];
                        DataSet curDataSet_rest = qty_amt_dataSet[2];
                        if (balanceDataSet1 == null) {
                            balanceDataSet1 = curDataSet;
                        } else {
                            balanceDataSet1 = balanceDataSet1.union(curDataSet);
                        }
                        if (balanceDataSet_qty_amt_zero == null) {
                            balanceDataSet_qty_amt_zero = curDataSet_qty_amt_zero;
                        } else {
                            balanceDataSet_qty_amt_zero = balanceDataSet_qty_amt_zero.union(curDataSet_qty_amt_zero);
                        }
                        if (balanceDataSet_rest == null) {
                            balanceDataSet_rest = curDataSet_rest;
                        } else {
                            balanceDataSet_rest = balanceDataSet_rest.union(curDataSet_rest);
                        }
                    }

                    // Rows with zero quantity and zero cost are written only when the group has no
                    // other rows at all. Their margin is minus a zero cost. Emptiness is tested on
                    // copies, so the datasets themselves are still unread when they are iterated
                    // below.
                    if ((balanceDataSet_rest == null || balanceDataSet_rest.copy().isEmpty()) && (balanceDataSet1 == null || balanceDataSet1.copy().isEmpty()) && balanceDataSet_qty_amt_zero != null) {
                        Row row = null;
                        while (balanceDataSet_qty_amt_zero.hasNext()) {
                            row = balanceDataSet_qty_amt_zero.next();
                            if (costElementByCostAccount) {
                                String balanceidsStr = row.getString("balanceids");
                                String[] split = balanceidsStr.split(",");
                                for (String s : split) {
                                    if (!StringUtils.isEmpty(s)) {
                                        balanceids.add(Long.parseLong(s));
                                    }
                                }
                            } else {
                                balanceids.add(row.getLong("id"));
                            }

                            // A balance with zero quantity but a non-zero cost is cleared
                            // completely, so its margin is minus its cost. That margin is taken
                            // out of marginTotal before the rest is spread. For example, a cost of
                            // 30 gives a margin of -30, and marginTotal grows by 30.
                            BigDecimal margin = BigDecimal.ZERO.subtract(row.getBigDecimal("periodendactualcost"));
                            marginTotal = marginTotal.subtract(margin);
                            // The sign is flipped for "B" only after marginTotal has been updated,
                            // so marginTotal stays in the unflipped sign.
                            margin = biztype.equals("B") ? margin.multiply(new BigDecimal(-1)) : margin;
                            costAdjustBill = createGroupCostAdjustEntry(costAdjustBill, row, margin, biztype.equals("B"), seq, sumType, true, balanceId_elementId, balanceId_subElementId, balanceId_subamt, balanceId_detail_calsubamt, costAllSubElements, subElement_disabled_error, subElement_delete_error, dupSet);
                            seq++;
                            costAdjustBillSeqMap.put(billKey, seq);
                        }
                    }
                } else {
                    // In this mode the tag is a comma list whose first character is skipped. For
                    // example, ",101,102" gives 101 and 102.
                    List<String> currentEntryBalIds = Arrays.asList(summaryEntryEntity.getString("balanceids_tag").substring(1).split(","));
                    for (String balId : currentEntryBalIds) {
                        entryBalIds.add(Long.valueOf(balId));
                    }
                    balanceids.addAll(entryBalIds);
                    QFilter qFilters = new QFilter("id", "in", entryBalIds);
                    // Balances with zero quantity and non-zero cost are loaded first, so each of
                    // them is cleared fully before the remaining margin is spread by quantity.
                    QFilter priorityQfilter = qFilters.and(new QFilter(periodEndQtyField, "=", 0)).and(new QFilter(periodEndActualCostField, "!=", 0));
                    balanceDataSet1 = ExceCostHelper.buildBalanceData(priorityQfilter, false);
                }

                Row row = null;
                // The dataset stays null when the tag has no groups, and then no rows are
                // processed here.
                while (balanceDataSet1 != null && balanceDataSet1.hasNext()) {
                    row = balanceDataSet1.next();
                    if (costElementByCostAccount) {
                        String balanceidsStr = row.getString("balanceids");
                        String[] split = balanceidsStr.split(",");
                        for (String s : split) {
                            if (!StringUtils.isEmpty(s)) {
                                balanceids.add(Long.parseLong(s));
                            }
                        }
                    } else {
                        balanceids.add(row.getLong("id"));
                    }
                    BigDecimal margin = BigDecimal.ZERO.subtract(row.getBigDecimal("periodendactualcost"));
                    marginTotal = marginTotal.subtract(margin);
                    margin = biztype.equals("B") ? margin.multiply(new BigDecimal(-1)) : margin;
                    costAdjustBill = createGroupCostAdjustEntry(costAdjustBill, row, margin, biztype.equals("B"), seq, sumType, costElementByCostAccount, balanceId_elementId, balanceId_subElementId, balanceId_subamt, balanceId_detail_calsubamt, costAllSubElements, subElement_disabled_error, subElement_delete_error, dupSet);
                    seq++;
                    costAdjustBillSeqMap.put(billKey, seq);
                }

                if (periodendqtyTotal.compareTo(BigDecimal.ZERO) != 0) {
                    Set<Long> equalZero = new HashSet<Long>(16);
                    DataSet balanceDataSet2 = null;
                    if (costElementByCostAccount) {
                        for (List<String> group_list : group_balid_eid_sid_qty_amts) {
                            List<Long> cur_balIds = new ArrayList<>(16);
                            for (String s : group_list) {
                                String[] balId_eid_sid_qty_amt = s.split("#");
                                cur_balIds.add(Long.valueOf(balId_eid_sid_qty_amt[0]));
                            }
                            QFilter normalQfilter = new QFilter("id", "in", cur_balIds);
                            DataSet cur = ExceCostHelper.buildBalanceData(normalQfilter, true);
                            cur = cur.orderBy(new String[]{"periodendactualcost"});
                            cur = cur.filter((new QFilter(periodEndQtyField, "!=", 0)).toString());
                            if (balanceDataSet2 == null) {
                                balanceDataSet2 = cur;
                            } else {
                                balanceDataSet2 = balanceDataSet2.union(cur);
                            }
                        }

                        if (balanceDataSet2 != null) {
                            // The sets are sorted one by one and then sorted again after the
                            // union. The final order by periodendactualcost decides which row is
                            // last and absorbs the remainder.
                            balanceDataSet2 = balanceDataSet2.orderBy(new String[]{"periodendactualcost"});
                        }
                    } else {
                        QFilter normalQfilter = new QFilter("id", "in", entryBalIds);
                        normalQfilter.and(new QFilter(periodEndQtyField, "!=", 0));
                        balanceDataSet2 = ExceCostHelper.buildBalanceData(normalQfilter, false);
                        balanceDataSet2 = balanceDataSet2.orderBy(new String[]{"periodendactualcost"});
                    }
                    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(16);
                    BigDecimal costDiff = BigDecimal.ZERO;

                    while (balanceDataSet2 != null && balanceDataSet2.hasNext()) {
                        list = addMapRow(balanceDataSet2, list, costElementByCostAccount);
                    }
                    if (!list.isEmpty()) {
                        int amtPrecision = Integer.parseInt((String) this.getPageCache().get("amtPrecision"));
                        // This is the unit cost after adjustment, at 10 decimals with half-up
                        // rounding (mode 4). For example, afteramount 100 over quantity 3 gives
                        // 33.3333333333. This branch is only entered when periodendqtyTotal is
                        // non-zero.
                        BigDecimal percentMoneyTotal = afteramount.divide(periodendqtyTotal, 10, 4);
                        // Every row except the last is moved to price times its quantity, rounded
                        // to the amount precision. For example, 33.3333333333 times 1 at precision
                        // 2 gives 33.33, and a cost of 30 gives a margin of 3.33. The last row
                        // takes whatever is left, so the rounding differences land there.
                        for (int k = 0; k < list.size() - 1; k++) {
                            Map<String, Object> map = list.get(k);
                            BigDecimal periodendqty = (BigDecimal) map.get("periodendqty");
                            BigDecimal periodendactualcost = (BigDecimal) map.get("periodendactualcost");
                            Long entryId = (Long) map.get("id");
                            BigDecimal peerMargin = percentMoneyTotal.multiply(periodendqty).setScale(amtPrecision, RoundingMode.HALF_UP);
                            BigDecimal margin = peerMargin.subtract(periodendactualcost);
                            margin = biztype.equals("B") ? margin.multiply(new BigDecimal(-1)) : margin;
                            costDiff = costDiff.add(margin);
                            // A row whose margin rounds to zero gets no entry. Its balance ids are
                            // collected so they can be dropped from balanceids again at the end.
                            if (BigDecimal.ZERO.compareTo(margin) != 0) {
                                costAdjustBill = createGroupCostAdjustEntryDivide(costAdjustBill, map, margin, biztype.equals("B"), seq, sumType, costElementByCostAccount, balanceId_elementId, balanceId_subElementId, balanceId_subamt, balanceId_detail_calsubamt, costAllSubElements, subElement_disabled_error, subElement_delete_error, dupSet);
                                seq++;
                                costAdjustBillSeqMap.put(billKey, seq);
                            } else if (costElementByCostAccount) {
                                String balanceidstr = map.get("balanceids") == null ? "" : (String) map.get("balanceids");
                                if (!StringUtils.isEmpty(balanceidstr)) {
                                    String[] split = balanceidstr.split(",");
                                    for (String s : split) {
                                        if (!StringUtils.isEmpty(s)) {
                                            equalZero.add(Long.parseLong(s));
                                        }
                                    }
                                }
                            } else {
                                equalZero.add(entryId);
                            }
                        }
                        // marginTotal is flipped for "B" only now, so it has the same sign as the
                        // already flipped costDiff. It was not flipped earlier because the
                        // zero-quantity rows above must subtract from it in unflipped sign.
                        marginTotal = biztype.equals("B") ? marginTotal.multiply(new BigDecimal(-1)) : marginTotal;
                        // The last row's margin makes all entries for this summary row add up
                        // exactly to marginTotal. For example, marginTotal 10 and costDiff 6.67
                        // leave 3.33.
                        BigDecimal lastMargin = marginTotal.subtract(costDiff);
                        Map<String, Object> map = list.get(list.size() - 1);
                        Long entryId = (Long) map.get("id");
                        if (BigDecimal.ZERO.compareTo(lastMargin) != 0) {
                            costAdjustBill = createGroupCostAdjustEntryDivide(costAdjustBill, list.get(list.size() - 1), lastMargin, biztype.equals("B"), seq, sumType, costElementByCostAccount, balanceId_elementId, balanceId_subElementId, balanceId_subamt, balanceId_detail_calsubamt, costAllSubElements, subElement_disabled_error, subElement_delete_error, dupSet);
                            seq++;
                            costAdjustBillSeqMap.put(billKey, seq);
                        } else if (costElementByCostAccount) {
                            String balanceidstr = map.get("balanceids") == null ? "" : (String) map.get("balanceids");
                            if (!StringUtils.isEmpty(balanceidstr)) {
                                String[] split = balanceidstr.split(",");
                                for (String s : split) {
                                    if (!StringUtils.isEmpty(s)) {
                                        equalZero.add(Long.parseLong(s));
                                    }
                                }
                            }
                        } else {
                            equalZero.add(entryId);
                        }
                        // balanceids was filled with every balance of the row before any margin
                        // was known. Only balances that actually received an entry are left in it.
                        if (equalZero.size() != 0) {
                            balanceids.removeAll(equalZero);
                        }
                    }
                } else {
                    Set<Long> zero = new HashSet<Long>(16);
                    DataSet balanceDataSet2 = null;
                    if (costElementByCostAccount) {
                        for (List<String> group_list : group_balid_eid_sid_qty_amts) {
                            List<Long> cur_balIds = new ArrayList<>(16);
                            for (String s : group_list) {
                                String[] balId_eid_sid_qty_amt = s.split("#");
                                cur_balIds.add(Long.valueOf(balId_eid_sid_qty_amt[0]));
                            }
                            QFilter normalQfilter = new QFilter("id", "in", cur_balIds);
                            DataSet cur = ExceCostHelper.buildBalanceData(normalQfilter, true);
                            cur = cur.orderBy(new String[]{"periodendactualcost"});
                            cur = cur.filter((new QFilter(periodEndQtyField, "!=", 0)).toString());
                            if (balanceDataSet2 == null) {
                                balanceDataSet2 = cur;
                            } else {
                                balanceDataSet2 = balanceDataSet2.union(cur);
                            }
                        }
                        if (balanceDataSet2 != null) {
                            balanceDataSet2 = balanceDataSet2.orderBy(new String[]{"periodendactualcost"});
                        }
                    } else {
                        QFilter normalQfilter = new QFilter("id", "in", entryBalIds);
                        normalQfilter.and(new QFilter(periodEndQtyField, "!=", 0));
                        balanceDataSet2 = ExceCostHelper.buildBalanceData(normalQfilter, false);
                        balanceDataSet2 = balanceDataSet2.orderBy(new String[]{"periodendactualcost"});
                    }
                    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(16);
                    BigDecimal costDiff = BigDecimal.ZERO;

                    while (balanceDataSet2 != null && balanceDataSet2.hasNext()) {
                        list = addMapRow(balanceDataSet2, list, costElementByCostAccount);
                    }
                    // The end quantities net to zero here, so the divisor for the price is rebuilt
                    // from the positive quantities only. For example, quantities 5, 3 and -8 give
                    // a divisor of 8.
                    for (Map<String, Object> map : list) {
                        if (((BigDecimal) map.get("periodendqty")).compareTo(BigDecimal.ZERO) > 0) {
                            periodendqtyTotal = periodendqtyTotal.add(((BigDecimal) map.get("periodendqty")).abs());
                        }
                    }
                    if (!list.isEmpty()) {
                        for (int k = 0; k < list.size() - 1; k++) {
                            Map<String, Object> map = list.get(k);
                            BigDecimal periodendqty = (BigDecimal) map.get("periodendqty");
                            Long balanceId = (Long) map.get("id");
                            // The page cache must hold "amtPrecision" as an integer string before
                            // this point.
                            int amtPrecision = Integer.parseInt((String) this.getPageCache().get("amtPrecision"));
                            // The price uses the absolute value of the remaining marginTotal at 10
                            // decimals. It is recomputed on every pass but does not change inside
                            // the loop.
                            BigDecimal price = marginTotal.abs().divide(periodendqtyTotal, 10, RoundingMode.HALF_UP);
                            BigDecimal periodEndAmt = (BigDecimal) map.get("periodendactualcost");
                            BigDecimal afterAdjAmt = price.multiply(periodendqty).setScale(amtPrecision, RoundingMode.HALF_UP);
                            // Unlike the positive-quantity branch, costDiff here adds up the
                            // rounded target amounts, not the margins.
                            costDiff = costDiff.add(afterAdjAmt);
                            BigDecimal margin = periodEndAmt.subtract(afterAdjAmt);
                            // This branch computes the margin as current cost minus target and
                            // then flips it for every type except "B". The result has the same
                            // sign convention as the positive-quantity branch, where the margin is
                            // target minus cost.
                            margin = biztype.equals("B") ? margin : margin.multiply(new BigDecimal(-1));
                            if (BigDecimal.ZERO.compareTo(margin) != 0) {
                                costAdjustBill = createGroupCostAdjustEntryDivide(costAdjustBill, map, margin, biztype.equals("B"), seq, sumType, costElementByCostAccount, balanceId_elementId, balanceId_subElementId, balanceId_subamt, balanceId_detail_calsubamt, costAllSubElements, subElement_disabled_error, subElement_delete_error, dupSet);
                                seq++;
                                costAdjustBillSeqMap.put(billKey, seq);
                            } else if (costElementByCostAccount) {
                                String balanceidstr = map.get("balanceids") == null ? "" : (String) map.get("balanceids");
                                if (!StringUtils.isEmpty(balanceidstr)) {
                                    String[] split = balanceidstr.split(",");
                                    for (String s : split) {
                                        if (!StringUtils.isEmpty(s)) {
                                            zero.add(Long.parseLong(s));
                                        }
                                    }
                                }
                            } else {
                                zero.add(balanceId);
                            }
                        }
                        Map<String, Object> map = list.get(list.size() - 1);
                        Long entryId = (Long) map.get("id");
                        BigDecimal periodEndAmt = (BigDecimal) map.get("periodendactualcost");
                        // The last row's target amount is minus the sum of the other rows'
                        // targets, so all targets together net to zero. For example, other targets
                        // 40 and 20 give costDiff 60 and a last target of -60. With a last-row
                        // cost of -50, lastMargin is -50+60 = 10, and after the sign flip for a
                        // non-"B" type it is -10, which is -60 minus -50.
                        BigDecimal lastCostDiff = BigDecimal.ZERO.subtract(costDiff);
                        BigDecimal lastMargin = periodEndAmt.subtract(lastCostDiff);
                        lastMargin = biztype.equals("B") ? lastMargin : lastMargin.multiply(new BigDecimal(-1));
                        if (BigDecimal.ZERO.compareTo(lastMargin) != 0) {
                            costAdjustBill = createGroupCostAdjustEntryDivide(costAdjustBill, list.get(list.size() - 1), lastMargin, biztype.equals("B"), seq, sumType, costElementByCostAccount, balanceId_elementId, balanceId_subElementId, balanceId_subamt, balanceId_detail_calsubamt, costAllSubElements, subElement_disabled_error, subElement_delete_error, dupSet);
                            seq++;
                            costAdjustBillSeqMap.put(billKey, seq);
                        } else if (costElementByCostAccount) {
                            String balanceidstr = map.get("balanceids") == null ? "" : (String) map.get("balanceids");
                            if (!StringUtils.isEmpty(balanceidstr)) {
                                String[] split = balanceidstr.split(",");
                                for (String s : split) {
                                    if (!StringUtils.isEmpty(s)) {
                                        zero.add(Long.parseLong(s));
                                    }
                                }
                            }
                        } else {
                            zero.add(entryId);
                        }
                        if (zero.size() != 0) {
                            balanceids.removeAll(zero);
                        }
                    }
                }
            }
        } else {
            // Reached only when the quantity and the adjusted amount have opposite signs.
            String msg = String.format(ResManager.loadKDString("第%1$s行数量与调整后金额方向不一致不允许出单。", "ExceCostSummaryBillPlugin_8", "fi-cal-formplugin"), index + 1);
            throw new KDBizException(msg);
        }
    }
}
