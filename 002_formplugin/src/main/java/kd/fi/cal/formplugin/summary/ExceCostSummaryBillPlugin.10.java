package kd.fi.cal.formplugin.summary;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.enums.SumTypeEnum;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.formplugin.queryscheme.SchemeSettingPlugin;

/**
 * 执行成本调整功能，生成成本调整单
 */
public class ExceCostSummaryBillPlugin extends SchemeSettingPlugin implements BeforeF7SelectListener, ClickListener, HyperLinkClickListener, ProgresssListener {

    /**
     * Appends one adjustment entry built from a single balance record to costAdjustBill and
     * returns the bill rather than the entry.
     */
    private DynamicObject createCostAdjustEntry(DynamicObject costAdjustBill, DynamicObject entryentity,
                                         DynamicObject dy, DynamicObject[] dys, String biztype, Integer seq, String sumType,
                                                final boolean costElementByCostAccount,
                                                final Map<Long, Long> balanceId_elementId,
                                                final Map<Long, Long> balanceId_subElementId,
                                                final Map<Long, BigDecimal> balanceId_subAmt,
                                                final Map<Long, BigDecimal> balanceId_detail_calsubamt,
                                                final List<Long[]> costAllSubElements,
                                                final Set<String> subElement_disabled_error,
                                                final Set<Long> subElement_delete_error,
                                                final Map<String, String> dupSet) {
        DynamicObject costAdjustEntry = costAdjustBill.getDynamicObjectCollection("entryentity").addNew();
        //分录序号
        costAdjustEntry.set("seq", seq);
        // When elements are kept per cost account, dimension fields come from the first record in
        // dys and the passed dy is ignored.
        if (costElementByCostAccount) {
            dy = dys[0];
        }

        costAdjustEntry.set("storageorgunit", dy.getLong("storageorgunit.id"));
        costAdjustEntry.set("material", dy.getLong("material.id"));

        costAdjustEntry.set("assist", dy.getLong("assist.id"));
        costAdjustEntry.set("lot", dy.getString("lot"));

        BigDecimal margin = entryentity.getBigDecimal("margin");
        // B reverses the sign, and the reversed margin is also what gets split over the
        // sub-elements.
        if ("B".equals(biztype)) {
            // 业务类型为B时调整金额取反
            margin = margin.multiply(new BigDecimal(-1));
        }
        costAdjustEntry.set("adjustamt",margin);

        costAdjustEntry.set("warehouse", dy.getLong("warehouse.id"));
        costAdjustEntry.set("location", dy.getLong("location.id"));
        costAdjustEntry.set("ownertype", dy.get("ownertype"));
        costAdjustEntry.set("owner", dy.getLong("owner.id"));
        costAdjustEntry.set("assist", dy.getLong("assist.id"));
        costAdjustEntry.set("baseunit", dy.getLong("baseunit.id"));
        costAdjustEntry.set("project", dy.getLong("project.id"));
        costAdjustEntry.set("invtype", dy.getLong("invtype.id"));
        costAdjustEntry.set("invstatus", dy.getLong("invstatus.id"));
        costAdjustEntry.set("tracknumber",dy.getLong("tracknumber.id"));
        costAdjustEntry.set("configuredcode",dy.getLong("configuredcode.id"));
        //设置匹配项的默认值
        Set<String> exFieldSet = CommonSettingHelper.getExFieldSet();
        String balName = "cal_balance";
        // The new balance model reads its field metadata from cal_bal instead of cal_balance.
        if(CalBalanceModelHelper.isNewBalance()) {
            balName = "cal_bal";
        }
        final MainEntityType costRecordEntityType = MetadataServiceHelper.getDataEntityType(balName);
        final MainEntityType costAdjustEntityType = MetadataServiceHelper.getDataEntityType("cal_costadjustbill");
        // Matching fields are copied only as far as both entity types define them.
        CommonSettingHelper.setExFieldValue(exFieldSet, costAdjustEntityType, costRecordEntityType, costAdjustEntry, dy);

        // 按成本账户核算成本要素时，生成成本要素子分录
        if (costElementByCostAccount) {
            String balanceIds_tag;
            // Detailed summing has no balanceids field, so the ids are joined with a leading
            // comma, for example ",101,102".
            if (SumTypeEnum.DETAILED.getValue().equals(sumType)) {
                //拼接各余额记录的id，以逗号分隔
                StringBuilder balanceIds_builder = new StringBuilder();
                for (DynamicObject cur_dy : dys) {
                    balanceIds_builder.append(",").append(cur_dy.getLong("id"));
                }
                balanceIds_tag = balanceIds_builder.toString();
            } else {
                // Summed records carry the joined ids in their balanceids field, which is parsed
                // the same way.
                balanceIds_tag = dy.getString("balanceids");
            }
            BigDecimal qty = dy.getBigDecimal("periodendqty");
            // biztype must not be null here. The B check doubles as the negative flag, so the
            // sub-amount signs follow the same reversal as margin.
            createCostAdjDetail(balanceId_elementId, balanceId_subElementId, balanceId_subAmt, balanceId_detail_calsubamt, costAllSubElements, costAdjustEntry, dy.getLong("material.id"), costAdjustBill.getLong("currency"), balanceIds_tag, margin, qty, biztype.equals("B"), sumType, subElement_disabled_error, subElement_delete_error,dupSet);
        }

        // The new entry is already attached to the bill's entryentity collection.
        return costAdjustBill;
    }

    /**
     *  根据按照匹配项分组汇总后的行数据创建对应的成本调整单分录信息
     *
     * @param row       分组汇总后的行
     * @param margin    调整金额
     */
    private DynamicObject createGroupCostAdjustEntry(DynamicObject costAdjustBill, Row row, BigDecimal margin,
                                              boolean negative, Integer seq,
                                              String sumType,
                                              final boolean costElementByCostAccount,
                                              final Map<Long, Long> balanceId_elementId,
                                              final Map<Long, Long> balanceId_subElementId,
                                              final Map<Long, BigDecimal> balanceId_subAmt,
                                              final Map<Long, BigDecimal> balanceId_detail_calsubamt,
                                              final List<Long[]> costAllSubElements,
                                              final Set<String> subElement_disabled_error,
                                              final Set<Long> subElement_delete_error,
                                              final Map<String, String> dupSet
    ) {
        // Builds one entry from an aggregated row. Sign handling is done by the caller, which
        // passes margin and negative already decided.
        DynamicObject costAdjustEntry = costAdjustBill.getDynamicObjectCollection("entryentity").addNew();
        //分录序号
        costAdjustEntry.set("seq", seq);

        costAdjustEntry.set("storageorgunit", row.get("storageorgunit"));
        costAdjustEntry.set("material", row.get("material"));

        costAdjustEntry.set("assist", row.get("assist"));
        costAdjustEntry.set("lot", row.get("lot"));

        costAdjustEntry.set("warehouse", row.get("warehouse"));
        costAdjustEntry.set("location", row.get("location"));

        costAdjustEntry.set("ownertype", row.get("ownertype"));
        costAdjustEntry.set("owner", row.get("owner"));
        costAdjustEntry.set("assist", row.get("assist"));
        costAdjustEntry.set("baseunit", row.get("baseunit"));
        costAdjustEntry.set("project", row.get("project"));
        costAdjustEntry.set("invtype", row.get("invtype"));
        costAdjustEntry.set("invstatus", row.get("invstatus"));
        costAdjustEntry.set("configuredcode",row.get("configuredcode"));
        costAdjustEntry.set("tracknumber",row.get("tracknumber"));
        costAdjustEntry.set("adjustamt", margin);
        //设置匹配项的默认值
        String balName = "cal_balance";
        boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
        if(isNewBalance) {
            balName = "cal_bal";
        }
        final MainEntityType balanceEntityType = MetadataServiceHelper.getDataEntityType(balName);
        Set<String> exFields = CommonSettingHelper.getExFieldSet();
        // Only matching fields that exist on the balance entity are read from the row, so the row
        // is never asked for a column it lacks.
        exFields.retainAll(balanceEntityType.getAllFields().keySet());
        for (String item : exFields) {
            costAdjustEntry.set(item, row.get(item));
        }

        BigDecimal qty = row.getBigDecimal("periodendqty");

        if (costElementByCostAccount) {
            createCostAdjDetail(balanceId_elementId, balanceId_subElementId, balanceId_subAmt, balanceId_detail_calsubamt, costAllSubElements, costAdjustEntry, row.get("material"), costAdjustBill.get("currency"), row.getString("balanceids"), margin, qty, negative, sumType, subElement_disabled_error, subElement_delete_error,dupSet);
        }

        return costAdjustBill;
    }

    /**
     * 将轧差之后的行信息生成成本调整单行
     */
    private DynamicObject createGroupCostAdjustEntryDivide(DynamicObject costAdjustBill, Map<String, Object> map, BigDecimal margin,
                                                     boolean negative, Integer seq, String sumType,
                                                           final boolean costElementByCostAccount,
                                                           final Map<Long, Long> balanceId_elementId,
                                                           final Map<Long, Long> balanceId_subElementId,
                                                           final Map<Long, BigDecimal> balanceId_subAmt,
                                                           final Map<Long, BigDecimal> balanceId_detail_calsubamt,
                                                           final List<Long[]> costAllSubElements,
                                                           final Set<String> subElement_disabled_error,
                                                           final Set<Long> subElement_delete_error,
                                                           final Map<String, String> dupSet) {
        // Same as the row version, but it reads from the map produced after netting.
        DynamicObject costAdjustEntry = costAdjustBill.getDynamicObjectCollection("entryentity").addNew();
        //分录序号
        costAdjustEntry.set("seq", seq);

        costAdjustEntry.set("storageorgunit", map.get("storageorgunit"));
        costAdjustEntry.set("material", map.get("material"));

        costAdjustEntry.set("assist", map.get("assist"));
        costAdjustEntry.set("lot", map.get("lot"));

        costAdjustEntry.set("warehouse", map.get("warehouse"));
        costAdjustEntry.set("location", map.get("location"));

        costAdjustEntry.set("ownertype", map.get("ownertype"));
        costAdjustEntry.set("owner", map.get("owner"));
        costAdjustEntry.set("assist", map.get("assist"));
        costAdjustEntry.set("baseunit", map.get("baseunit"));
        costAdjustEntry.set("project", map.get("project"));
        costAdjustEntry.set("invtype", map.get("invtype"));
        costAdjustEntry.set("invstatus", map.get("invstatus"));
        costAdjustEntry.set("configuredcode",map.get("configuredcode"));
        costAdjustEntry.set("adjustamt", margin);
        costAdjustEntry.set("tracknumber",map.get("tracknumber"));
        //设置匹配项的默认值
        String balName = "cal_balance";
        boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
        if(isNewBalance) {
            balName = "cal_bal";
        }
        final MainEntityType balanceEntityType = MetadataServiceHelper.getDataEntityType(balName);
        Set<String> exFields = CommonSettingHelper.getExFieldSet();
        // As above, this limits the matching fields to those the balance entity defines.
        exFields.retainAll(balanceEntityType.getAllFields().keySet());
        for (String item : exFields) {
            costAdjustEntry.set(item, map.get(item));
        }

        // A missing period-end quantity is treated as zero, which allows a split whenever the
        // sub-amounts differ from adjustAmt.
        BigDecimal qty = (BigDecimal) (map.get("periodendqty") == null ? BigDecimal.ZERO : map.get("periodendqty"));

        if (costElementByCostAccount) {
            createCostAdjDetail(balanceId_elementId, balanceId_subElementId, balanceId_subAmt, balanceId_detail_calsubamt, costAllSubElements, costAdjustEntry, map.get("material"), costAdjustBill.get("currency"), (String) map.get("balanceids"), margin, qty, negative, sumType, subElement_disabled_error, subElement_delete_error,dupSet);
        }

        return costAdjustBill;
    }

    /**
     * One balance row's element id, sub-element id and signed sub-amount, used as the sort unit
     * for splitting the adjustment.
     */
    private static class Info {
        Long balid;
        Long eid;
        Long sid;
        BigDecimal amt;

        public Info(Long balid, Long eid, Long sid, BigDecimal amt) {
            this.balid = balid;
            this.eid = eid;
            this.sid = sid;
            this.amt = amt;
        }
    }

    /**
     * Splits one entry's adjustment amount over the cost sub-elements of the balances listed in
     * balanceids, adding one sub-entry per configured sub-element.
     */
    private void createCostAdjDetail(final Map<Long, Long> balanceId_elementId,
                                     final Map<Long, Long> balanceId_subElementId,
                                     final Map<Long, BigDecimal> balanceId_subAmt,
                                     final Map<Long, BigDecimal> balanceId_detail_calsubamt,
                                     final List<Long[]> costAllSubElements,
                                     DynamicObject costAdjustEntry, Object material, Object currency,
                                     String balanceids, BigDecimal adjustAmt, BigDecimal qty, boolean negative, String sumType,
                                     final Set<String> subElement_disabled_error,
                                     final Set<Long> subElement_delete_error,
                                     final Map<String, String> dupSet
    ) {
        // amtPrecision must already be in the page cache as a number; otherwise parseInt throws.
        int amtPrecision = Integer.parseInt(getPageCache().get("amtPrecision"));
        //按照子要素金额绝对值升序排列，相同时按余额id排列
        TreeSet<Info> balId_eid_sid_subAmt = new TreeSet<Info>((a, b) -> {
            // Ascending absolute amount puts the largest sub-element last, so it takes the
            // rounding remainder. Ties fall back to balance id, which keeps the order the same on
            // every run.
            return a.amt.abs().compareTo(b.amt.abs()) == 0 ? a.balid.compareTo(b.balid) : a.amt.abs().compareTo(b.amt.abs());
        });
        //存放分配后的 balid#eid#sid 及分配后成本要素金额
        Map<String, BigDecimal> keycol_adjMap = new HashMap<>();
        //存放未分配的 balid#eid#sid 及成本要素金额
        Map<String, BigDecimal> keycol_no_adjMap = new HashMap<>();
        Map<String, List<String>> eid_sid_keycol_adj = new HashMap<>();
        Map<String, List<String>> eid_sid_keycol_no_adj = new HashMap<>();
        Set<String> exist_element_keys = new HashSet<>();
        //记录所有子要素的金额是否全为0
        boolean allSubAmtZero = true;
        //记录余额表上的子要素的金额总和（含方向）
        BigDecimal curSubAmt = BigDecimal.ZERO;
        //记录子要素金额绝对值总和，用于计算金额权重
        BigDecimal absSubAmt = BigDecimal.ZERO;
        // Ids are comma separated. Empty tokens are skipped, so a leading comma such as ",101,102"
        // is harmless.
        for (String s : balanceids.split("\\,")) {
            if (!StringUtils.isEmpty(s)) {
                Long balanceid = Long.parseLong(s);
                Long elementid = balanceId_elementId.get(balanceid);
                Long subelementid = balanceId_subElementId.get(balanceid);
                BigDecimal curAmt = balanceId_subAmt.get(balanceid);
                // A balance with no sub-amount counts as zero but still joins the sort and the key
                // maps.
                if (curAmt == null) {
                    curAmt = BigDecimal.ZERO;
                }
                // The stored sub-amount is negated unless negative is true. For example, a stored
                // 50 becomes -50 for an ordinary entry and stays 50 for a B entry, so it lines up
                // with the sign of adjustAmt.
                BigDecimal subAmt = negative ? curAmt : curAmt.negate();
                if (BigDecimal.ZERO.compareTo(subAmt) != 0) {
                    allSubAmtZero = false;
                    // These keys are "subelement|element", the reverse of the "element#subelement"
                    // keys used below. They must match the "[0]|[1]" keys built from
                    // costAllSubElements and the keys of dupSet.
                    exist_element_keys.add(subelementid + "|" + elementid);
                }
                curSubAmt = curSubAmt.add(subAmt);
                String keyCol = balanceid + "#" + elementid + "#" + subelementid;
                balId_eid_sid_subAmt.add(new Info(balanceid, elementid, subelementid, subAmt));
                absSubAmt = absSubAmt.add(subAmt.abs());
                keycol_no_adjMap.put(keyCol, subAmt);
                String eid_sid = elementid + "#" + subelementid;
                eid_sid_keycol_no_adj.putIfAbsent(eid_sid, new ArrayList<>());
                List<String> keyCols = eid_sid_keycol_no_adj.get(eid_sid);
                keyCols.add(keyCol);
            }
        }

        Set<String> disable = new HashSet<>();
        Set<String> enable = new HashSet<>();
        Set<String> curKeys = new HashSet<>(dupSet.keySet());
        // Disabled keys are only worked out when the dupSet size differs from the configured
        // sub-element count. They are then the dupSet keys that are still configured.
        if (curKeys.size()!=costAllSubElements.size()){
            disable = new HashSet<>(dupSet.keySet());
            for (Long[] costAllSubElement : costAllSubElements) {
                enable.add(costAllSubElement[0] + "|" + costAllSubElement[1]);
            }
            disable.retainAll(enable);
        }

        for (String exist_element_key : exist_element_keys) {
            String[] split = exist_element_key.split("\\|");
            if (!dupSet.containsKey(exist_element_key) && split[1] != null) {
            }
            if (!disable.isEmpty()&& disable.contains(exist_element_key)){
                String s = dupSet.get(exist_element_key);
            }
        }
        // Any recorded sub-element error ends detail creation for this entry, so the entry keeps
        // no sub-entries at all.
        if (!subElement_delete_error.isEmpty() || !subElement_disabled_error.isEmpty()) {
            return;
        }

        //待调整金额与子要素金额合计的差额
        BigDecimal diff = adjustAmt.subtract(curSubAmt);
        //子要素金额全为0、合计为0且数量不为0时，不做分摊
        if (allSubAmtZero && BigDecimal.ZERO.compareTo(curSubAmt) == 0 && BigDecimal.ZERO.compareTo(qty) != 0) {
            diff = BigDecimal.ZERO;
        }
        if (BigDecimal.ZERO.compareTo(diff) != 0) {//差额不为零则分摊

            //计算金额权重
            BigDecimal avg_amt = adjustAmt.divide(absSubAmt, 10, RoundingMode.HALF_UP);

            int size = 0;
            String lastKeyCol = null;
            BigDecimal pre = BigDecimal.ZERO;
            for (Info cur : balId_eid_sid_subAmt) {
                Long balid = Long.parseLong(cur.balid.toString());
                // A balance with no element id still counts toward size but gets no share and no
                // key.
                if (cur.eid == null) {
                    size++;
                    continue;
                }
                Long eid = Long.parseLong(cur.eid.toString());
                Long sid = Long.parseLong(cur.sid.toString());
                BigDecimal subAmt = new BigDecimal(cur.amt.toString());
                String keyCol = balid + "#" + eid + "#" + sid;
                String eid_sid = eid + "#" + sid;
                eid_sid_keycol_adj.putIfAbsent(eid_sid, new ArrayList<>());
                List<String> keyCols = eid_sid_keycol_adj.get(eid_sid);
                keyCols.add(keyCol);
                size++;
                // Only the last Info in sort order skips the rounded share; its amount is set
                // after the loop.
                if (size == balId_eid_sid_subAmt.size()) {
                    lastKeyCol = keyCol;
                } else {
                    // The share is rounded to the amount precision kept in the page cache.
                    BigDecimal curAdjAmt = subAmt.abs().multiply(avg_amt).setScale(amtPrecision, RoundingMode.HALF_UP);
                    keycol_adjMap.put(keyCol, curAdjAmt);
                    pre = pre.add(curAdjAmt);
                }
            }
            //差额分到最后一个要素，避免精度差额
            keycol_adjMap.put(lastKeyCol, adjustAmt.subtract(pre));
        }

        // 按全部成本子要素生成调整明细
        int seq = 1;
        // Every configured sub-element gets one detail line, and it is zero when no balance
        // carries it. The pair is [0] = sub-element and [1] = element, so curKey is
        // "element#subelement".
        for (Long[] costAllSubElement : costAllSubElements) {
            if (costAllSubElement[0] == null || costAllSubElement[1] == null) {
                continue;
            }
            String curKey = costAllSubElement[1] + "#" + costAllSubElement[0];
            // When diff is zero, the balance sub-amounts are used as they are and no shares are
            // applied.
            if (BigDecimal.ZERO.compareTo(diff) == 0) {//无需分摊
                if (eid_sid_keycol_no_adj.containsKey(curKey)) {
                    List<String> keyCols = eid_sid_keycol_no_adj.get(curKey);
                    for (String keyCol : keyCols) {
                        BigDecimal subAmt = keycol_no_adjMap.get(keyCol);
                        String[] balId_eid_sid = keyCol.split("#");
                        //子要素金额全为0且数量不为0时，调整金额归集到默认原材料要素
                        if (BigDecimal.ZERO.compareTo(qty) != 0 && BigDecimal.ZERO.compareTo(curSubAmt) == 0 && allSubAmtZero) {
                            Long[] defaultMaterialElements = CostElementHelper.getDefaultMaterialElements();
                            String defaultKey = defaultMaterialElements[1] + "#" + defaultMaterialElements[0];
                            if (curKey.equals(defaultKey)) {
                                subAmt = adjustAmt;
                            }
                        }
                        DynamicObject detail = costAdjustEntry.getDynamicObjectCollection("subentryentity").addNew();
                        detail.set("sub_material", material);
                        detail.set("sub_currency", currency);
                        detail.set("sub_adjustamt", subAmt);
                        detail.set("costelement", balId_eid_sid[1]);
                        detail.set("costsubelement", balId_eid_sid[2]);
                        detail.set("seq", seq++);
                        // Records the amount given to each balance id so the caller can read it
                        // back. A later line for the same balance id overwrites it.
                        balanceId_detail_calsubamt.put(Long.parseLong(balId_eid_sid[0]), subAmt);
                    }
                } else {
                    DynamicObject detail = costAdjustEntry.getDynamicObjectCollection("subentryentity").addNew();
                    detail.set("sub_material", material);
                    detail.set("sub_currency", currency);
                    detail.set("sub_adjustamt", BigDecimal.ZERO);//余额中没有该子要素时金额为0
                    detail.set("costelement", costAllSubElement[1]);
                    detail.set("costsubelement", costAllSubElement[0]);
                    detail.set("seq", seq++);
                }
            } else {
                // When diff is nonzero, the weighted shares from keycol_adjMap are used.
                if (eid_sid_keycol_adj.containsKey(curKey)) {
                    List<String> keyCols = eid_sid_keycol_adj.get(curKey);
                    for (String keyCol : keyCols) {
                        BigDecimal subAmt = keycol_adjMap.get(keyCol);
                        String[] balId_eid_sid = keyCol.split("#");
                        DynamicObject detail = costAdjustEntry.getDynamicObjectCollection("subentryentity").addNew();
                        detail.set("sub_material", material);
                        detail.set("sub_currency", currency);
                        detail.set("sub_adjustamt", subAmt);
                        detail.set("costelement", balId_eid_sid[1]);
                        detail.set("costsubelement", balId_eid_sid[2]);
                        detail.set("seq", seq++);
                        balanceId_detail_calsubamt.put(Long.parseLong(balId_eid_sid[0]), subAmt);
                    }
                } else {
                    DynamicObject detail = costAdjustEntry.getDynamicObjectCollection("subentryentity").addNew();
                    detail.set("sub_material", material);
                    detail.set("sub_currency", currency);
                    detail.set("sub_adjustamt", BigDecimal.ZERO);//余额中没有该子要素时金额为0
                    detail.set("costelement", costAllSubElement[1]);
                    detail.set("costsubelement", costAllSubElement[0]);
                    detail.set("seq", seq++);
                }
            }
        }
    }

}
