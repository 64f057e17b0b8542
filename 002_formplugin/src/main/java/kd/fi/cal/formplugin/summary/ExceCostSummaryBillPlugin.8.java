package kd.fi.cal.formplugin.summary;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.helper.ExceCostHelper;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.formplugin.queryscheme.SchemeSettingPlugin;

/**
 * <p>
 * 异常成本余额表UI插件
 */
public class ExceCostSummaryBillPlugin extends SchemeSettingPlugin implements BeforeF7SelectListener,
        ClickListener, HyperLinkClickListener, ProgresssListener {

    /**
     * 加载明细数据到余额表分录
     */
    private void loadDetailRowData(DataSet resultDataset) {

        // This stays false unless the new balance model is in use and a cost account is selected.
        boolean costElementByCostAccount = false;
        boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
        DynamicObject accountDyc = (DynamicObject) this.getModel().getValue("costaccountfilter");
        if (isNewBalance && accountDyc != null) {
            costElementByCostAccount = ParamsHelper.getCostElementByCostAccount((Long) accountDyc.getPkValue());
        }

        // Existing entries are cleared first, so each load replaces the grid rather than appending
        // to it.
        this.getModel().deleteEntryData("entryentity");

        BigDecimal qtyFrom = ((BigDecimal) this.getModel().getValue("qtyfrom"));
        BigDecimal qtyTo = ((BigDecimal) this.getModel().getValue("qtyto"));
        BigDecimal amtFrom = ((BigDecimal) this.getModel().getValue("amtfrom"));
        BigDecimal amtTo = ((BigDecimal) this.getModel().getValue("amtto"));

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        String[] fields = ExceCostHelper.getBalanceFields(true, false, costElementByCostAccount).split(",");

        // The set removes duplicate names and adds the two cost adjust columns. It does not keep
        // the original order, so fieldsList and the value setter must both iterate this same array
        // to stay aligned.
        Set<String> cur = Stream.of(fields).collect(Collectors.toSet());
        cur.add("costadjustbillids");
        cur.add("costadjustbillids_tag");
        fields = cur.toArray(new String[0]);
        List<String> fieldsList = new ArrayList<>(16);
        for (String string : fields) {
            if (costElementByCostAccount) {
                // When cost elements follow the cost account, costelement and costsubelement are
                // dropped here, just as getDetailTableValueSetter drops them.
                if (!"id".equals(string) && !"mversion".equals(string) && !"currency".equals(string)
                        && !"costelement".equals(string) && !"costsubelement".equals(string)) {
                    fieldsList.add(string);
                }
            } else {
                if (!"id".equals(string) && !"mversion".equals(string) && !"currency".equals(string)) {
                    fieldsList.add(string);
                }
            }
        }
        if (!fieldsList.contains("costadjustbillids")) {
            fieldsList.add("costadjustbillids");
        }
        if (!fieldsList.contains("costadjustbillids_tag")) {
            fieldsList.add("costadjustbillids_tag");
        }
        // balanceids_tag is added both to the row values and to the setter's field array, so that
        // both sides gain the column.
        if (costElementByCostAccount) {
            fieldsList.add("balanceids_tag");
            List<String> collect = Arrays.stream(fields).collect(Collectors.toList());
            collect.add("balanceids_tag");
            fields = collect.toArray(new String[0]);
        }
        // Rows are created between beginInit and endInit. The view is refreshed only after
        // endInit.
        model.beginInit();
        TableValueSetter vs = getDetailTableValueSetter(fields);
        boolean isexcedata = (boolean) this.getModel().getDataEntity().getBoolean("isexcedata");
        for (Row row : resultDataset) {
            BigDecimal quantity = (BigDecimal) row.get("periodendqty");
            BigDecimal amount = (BigDecimal) row.get("periodendactualcost");

            // compareTo is used instead of equals so the scale is ignored: 0.00 counts as zero. A
            // null quantity or amount throws here.
            boolean isQuantityZERO = quantity.compareTo(BigDecimal.ZERO) == 0;
            boolean isAmountZERO = amount.compareTo(BigDecimal.ZERO) == 0;
            boolean isQuantityLargeZERO = quantity.compareTo(BigDecimal.ZERO) > 0;
            boolean isAmountLargeZERO = amount.compareTo(BigDecimal.ZERO) > 0;
            boolean isQuantityLessZERO = quantity.compareTo(BigDecimal.ZERO) < 0;
            boolean isAmountLessZERO = amount.compareTo(BigDecimal.ZERO) < 0;
            boolean isQuantityNotZERO = quantity.compareTo(BigDecimal.ZERO) != 0;
            boolean isAmountNotZERO = amount.compareTo(BigDecimal.ZERO) != 0;

            // The anomaly cases are: zero quantity with a nonzero amount; a nonzero quantity with
            // a zero amount; or opposite signs, e.g. quantity -5 with amount 100 (isExce3).
            boolean isExce1 = isQuantityZERO && isAmountNotZERO;
            boolean isExce2 = isQuantityNotZERO && isAmountZERO;
            boolean isExce3 = isQuantityLessZERO && isAmountLargeZERO;
            boolean isExce4 = isQuantityLargeZERO && isAmountLessZERO;
            // “数量为0，金额为0，但有负数的二级费用余额”作为异常成本的条件
            boolean isExce5 = false;
            if (costElementByCostAccount) {
                boolean hasSubElementAmtLargeZero = false;
                // Each string in this JSON list is split on '#', and index 4 is read as an amount,
                // so every entry needs at least five parts. For example, "1#2#3#0#-8.5" has amount
                // -8.5, which is below zero and sets the flag.
                String balanceids_tag = (String) row.get("balanceids_tag_tmp");
                List<String> balId_eid_sid_qty_amts = (List) JSONObject.parseObject(balanceids_tag, List.class);
                for (String s : balId_eid_sid_qty_amts) {
                    String[] balId_eid_sid_qty_amt = s.split("#");
                    // The flag becomes true when a part's amount is below zero. The first such
                    // part is enough to end the scan.
                    if (BigDecimal.ZERO.compareTo(new BigDecimal(balId_eid_sid_qty_amt[4])) > 0) {
                        hasSubElementAmtLargeZero = true;
                        break;
                    }
                }
                isExce5 = isQuantityZERO && isAmountZERO && hasSubElementAmtLargeZero;
            }

            String quantityFilter = (String) this.getModel().getDataEntity().getString("quantityfilter");
            String amountFilter = (String) this.getModel().getDataEntity().getString("amountfilter");

            boolean flag1 = false;
            boolean flag2 = false;

            // Filter codes: A or empty keeps everything, B zero, C nonzero, D positive, E
            // negative, F a range. Any other code leaves flag1 false, which drops the row.
            if ("A".equals(quantityFilter) || StringUtils.isEmpty(quantityFilter)) {
                flag1 = true;
            } else if ("B".equals(quantityFilter) && isQuantityZERO) {
                flag1 = true;
            } else if ("C".equals(quantityFilter) && isQuantityNotZERO) {
                flag1 = true;
            } else if ("D".equals(quantityFilter) && isQuantityLargeZERO) {
                flag1 = true;
            } else if ("E".equals(quantityFilter) && isQuantityLessZERO) {
                flag1 = true;
            } else if ("F".equals(quantityFilter)) {
                flag1 = true;
                if (null != qtyFrom) {
                    // Both range ends are inclusive, and a null bound is left open. With from 1
                    // and to 10, a quantity of 10 passes and 10.5 does not.
                    flag1 = quantity.compareTo(qtyFrom) >= 0;
                }
                if (null != qtyTo) {
                    flag1 = flag1 && quantity.compareTo(qtyTo) <= 0;
                }
            }

            if ("A".equals(amountFilter) || StringUtils.isEmpty(amountFilter)) {
                flag2 = true;
            } else if ("B".equals(amountFilter) && isAmountZERO) {
                flag2 = true;
            } else if ("C".equals(amountFilter) && isAmountNotZERO) {
                flag2 = true;
            } else if ("D".equals(amountFilter) && isAmountLargeZERO) {
                flag2 = true;
            } else if ("E".equals(amountFilter) && isAmountLessZERO) {
                flag2 = true;
            } else if ("F".equals(amountFilter)) {
                flag2 = true;
                if (null != amtFrom) {
                    flag2 = amount.compareTo(amtFrom) >= 0;
                }
                if (null != amtTo) {
                    flag2 = flag2 && amount.compareTo(amtTo) <= 0;
                }
            }

            if (flag1 && flag2) {

                // When isexcedata is set, only anomaly rows are kept. isExce5 counts only when
                // cost elements follow the cost account, because otherwise it stays false.
                if (isexcedata) {
                    if (costElementByCostAccount) {
                        if (isExce1 || isExce2 || isExce3 || isExce4 || isExce5) {
                            vs.addRow(getDetailVsRowArray(row, fieldsList));
                        }
                    } else if (isExce1 || isExce2 || isExce3 || isExce4) {
                        vs.addRow(getDetailVsRowArray(row, fieldsList));
                    }
                } else {
                    vs.addRow(getDetailVsRowArray(row, fieldsList));
                }
            }

            // The batch is flushed every 1000 rows, and a new setter with the same columns takes
            // its place, so the setter never grows past one batch.
            int rowCount = vs.getCount();
            if (rowCount >= 1000) {
                model.batchCreateNewEntryRow("entryentity", vs);
                vs = getDetailTableValueSetter(fields);
            }
        }
        // The final partial batch is written here. An empty setter is skipped.
        int rowCount = vs.getCount();
        if (rowCount != 0) {
            model.batchCreateNewEntryRow("entryentity", vs);
        }
        model.endInit();
        this.getView().updateView("entryentity");
    }

    private TableValueSetter getDetailTableValueSetter(String[] fields) {
        // These six leading columns match slots 0-5 filled in getDetailVsRowArray.
        TableValueSetter vs = new TableValueSetter(new String[0]);
        vs.addField("model", new Object[0]);
        vs.addField("periodnum", new Object[0]);
        vs.addField("exportflag", new Object[0]);
        vs.addField("biztype", new Object[0]);
        vs.addField("billtype", new Object[0]);
        vs.addField("currency", new Object[0]);

        for (String string : fields) {
            if (!"id".equals(string) && !"mversion".equals(string) && !"currency".equals(string)
                    && !"costelement".equals(string) && !"costsubelement".equals(string)) {
                vs.addField(string, new Object[0]);
            }
        }
        vs.addField("afteramount", new Object[0]);
        vs.addField("margin", new Object[0]);
        vs.addField("balanceid", new Object[0]);
        vs.addField("costadjustbillid", new Object[0]);
        vs.addField("costadjustbillno", new Object[0]);
        vs.addField("costadjustbillids", new Object[0]);
        vs.addField("costadjustbillids_tag", new Object[0]);
        return vs;
    }

    private Object[] getDetailVsRowArray(Row row, List<String> fieldsList) {
        // Layout by index: slots 0-5 hold the fixed leading values, then one slot per entry of
        // fieldsList, then five trailing values (afteramount, margin, balanceid, costadjustbillid,
        // costadjustbillno). With 10 fields the array has 21 slots: 0-5 fixed, 6-15 fields, 16-20
        // trailing.
        Object onrightarray[] = new Object[11 + fieldsList.size()];
        onrightarray[0] = "";
        onrightarray[1] = this.getPageCache().get("periodfilter");
        Object flag = row.get("exportflag");
        // A missing flag defaults to "B", which is the same value the export-flag case expression
        // gives when no status pair matches.
        if (flag == null) {
            flag = "B";
        }
        onrightarray[2] = flag;
        onrightarray[3] = this.getPageCache().get("biztype");
        onrightarray[4] = this.getPageCache().get("billtype");
        onrightarray[5] = this.getPageCache().get("currencyfilter");

        int i = 6;
        // 从第7位开始，以方案设置的余额字段值依次赋值
        for (String field : fieldsList) {
            onrightarray[i] = row.get(field);
            i++;
        }

        BigDecimal periodendactualcost = row.getBigDecimal("periodendactualcost");
        onrightarray[fieldsList.size() + 6] = BigDecimal.ZERO; // afteramount
        // The target after-amount is zero, so the margin is the negated period-end cost; a cost of
        // 120.50 gives a margin of -120.50. A null periodendactualcost throws here.
        onrightarray[fieldsList.size() + 7] = BigDecimal.ZERO.subtract(periodendactualcost); // margin
        onrightarray[fieldsList.size() + 8] = row.get("id");
        onrightarray[fieldsList.size() + 9] = row.get("costadjustbillid");
        onrightarray[fieldsList.size() + 10] = row.get("costadjustbillno");
        return onrightarray;
    }

    /**
     * 加载分组汇总数据到余额表分录
     */
    private void loadGroupByRowData(List<DataSet> allDataSet, List<String> fields) {
        this.getModel().deleteEntryData("entryentity");

        BigDecimal qtyFrom = ((BigDecimal) this.getModel().getValue("qtyfrom"));
        BigDecimal qtyTo = ((BigDecimal) this.getModel().getValue("qtyto"));
        BigDecimal amtFrom = ((BigDecimal) this.getModel().getValue("amtfrom"));
        BigDecimal amtTo = ((BigDecimal) this.getModel().getValue("amtto"));

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // These entries are added to the caller's list, so the caller sees the change.
        if (!fields.contains("costadjustbillids")) {
            fields.add("costadjustbillids");
        }
        if (!fields.contains("costadjustbillids_tag")) {
            fields.add("costadjustbillids_tag");
        }

        List<String> fieldsList = new ArrayList<>(16);
        for (String string : fields) {
            // This exclusion list matches getGroupTableValueSetter, which adds the excluded
            // display columns back at the end.
            if (!"id".equals(string) && !"mversion".equals(string) && !"currency".equals(string)
                    && !"margin".equals(string) && !"periodnum".equals(string) && !"afteramount".equals(string)
                    && !"biztype".equals(string) && !"billtype".equals(string)) {
                fieldsList.add(string);
            }
        }
        if (!fieldsList.contains("costadjustbillids")) {
            fieldsList.add("costadjustbillids");
        }
        if (!fieldsList.contains("costadjustbillids_tag")) {
            fieldsList.add("costadjustbillids_tag");
        }

        model.beginInit();

        TableValueSetter vs = getGroupTableValueSetter(fields);
        boolean isexcedata = (boolean) this.getModel().getDataEntity().getBoolean("isexcedata");

        boolean costElementByCostAccount = false;
        boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
        DynamicObject accountDyc = (DynamicObject) this.getModel().getValue("costaccountfilter");
        if (isNewBalance && accountDyc != null) {
            costElementByCostAccount = ParamsHelper.getCostElementByCostAccount((Long) accountDyc.getPkValue());
        }
        // 记录当前加载分录数
        int count = 0;
        // partitionsize is read from the form. A value of 0 disables the limit.
        int partitionSize = this.getModel().getDataEntity().getInt("partitionsize");
        boolean search = true;

        for (DataSet resultDataset : allDataSet) {
            if (!search) {
                break;
            }
            // Rows are ordered by calrange and material within each dataset only. Under a
            // partition limit, the earliest rows in that order are the ones loaded.
            resultDataset = resultDataset.orderBy(new String[]{"calrangeid", "material"});
            for (Row row : resultDataset) {
                BigDecimal quantity = (BigDecimal) row.get("periodendqty");
                BigDecimal amount = (BigDecimal) row.get("periodendactualcost");

                boolean isQuantityZERO = quantity.compareTo(BigDecimal.ZERO) == 0;
                boolean isAmountZERO = amount.compareTo(BigDecimal.ZERO) == 0;
                boolean isQuantityLargeZERO = quantity.compareTo(BigDecimal.ZERO) > 0;
                boolean isAmountLargeZERO = amount.compareTo(BigDecimal.ZERO) > 0;
                boolean isQuantityLessZERO = quantity.compareTo(BigDecimal.ZERO) < 0;
                boolean isAmountLessZERO = amount.compareTo(BigDecimal.ZERO) < 0;
                boolean isQuantityNotZERO = quantity.compareTo(BigDecimal.ZERO) != 0;
                boolean isAmountNotZERO = amount.compareTo(BigDecimal.ZERO) != 0;

                boolean isExce1 = isQuantityZERO && isAmountNotZERO;
                boolean isExce2 = isQuantityNotZERO && isAmountZERO;
                boolean isExce3 = isQuantityLessZERO && isAmountLargeZERO;
                boolean isExce4 = isQuantityLargeZERO && isAmountLessZERO;

                // “数量为0，金额为0，但有负数的二级费用余额”作为异常成本的条件
                boolean isExce5 = false;
                if (costElementByCostAccount) {
                    boolean hasSubElementAmtLargeZero = false;
                    String balanceids_tag = (String) row.get("balanceids_tag");
                    // In grouped rows, balanceids_tag is a JSON list whose elements are themselves
                    // JSON lists of '#' strings. The break below leaves only the inner loop.
                    List<Object> list = (List) JSONObject.parseObject(balanceids_tag, List.class);
                    for (Object o : list) {
                        List<String> balId_eid_sid_qty_amts = (List) JSONObject.parseObject(o.toString(), List.class);
                        for (String s : balId_eid_sid_qty_amts) {
                            String[] balId_eid_sid_qty_amt = s.split("#");
                            if (BigDecimal.ZERO.compareTo(new BigDecimal(balId_eid_sid_qty_amt[4])) > 0) {
                                hasSubElementAmtLargeZero = true;
                                break;
                            }
                        }
                    }
                    isExce5 = isQuantityZERO && isAmountZERO && hasSubElementAmtLargeZero;
                }
                String quantityFilter = (String) this.getModel().getDataEntity().getString("quantityfilter");
                String amountFilter = (String) this.getModel().getDataEntity().getString("amountfilter");

                boolean flag1 = false;
                boolean flag2 = false;

                if ("A".equals(quantityFilter) || StringUtils.isEmpty(quantityFilter)) {
                    flag1 = true;
                } else if ("B".equals(quantityFilter) && isQuantityZERO) {
                    flag1 = true;
                } else if ("C".equals(quantityFilter) && isQuantityNotZERO) {
                    flag1 = true;
                } else if ("D".equals(quantityFilter) && isQuantityLargeZERO) {
                    flag1 = true;
                } else if ("E".equals(quantityFilter) && isQuantityLessZERO) {
                    flag1 = true;
                } else if ("F".equals(quantityFilter)) {
                    flag1 = true;
                    if (null != qtyFrom) {
                        flag1 = quantity.compareTo(qtyFrom) >= 0;
                    }
                    if (null != qtyTo) {
                        flag1 = flag1 && quantity.compareTo(qtyTo) <= 0;
                    }
                }

                if ("A".equals(amountFilter) || StringUtils.isEmpty(amountFilter)) {
                    flag2 = true;
                } else if ("B".equals(amountFilter) && isAmountZERO) {
                    flag2 = true;
                } else if ("C".equals(amountFilter) && isAmountNotZERO) {
                    flag2 = true;
                } else if ("D".equals(amountFilter) && isAmountLargeZERO) {
                    flag2 = true;
                } else if ("E".equals(amountFilter) && isAmountLessZERO) {
                    flag2 = true;
                } else if ("F".equals(amountFilter)) {
                    flag2 = true;
                    if (null != amtFrom) {
                        flag2 = amount.compareTo(amtFrom) >= 0;
                    }
                    if (null != amtTo) {
                        flag2 = flag2 && amount.compareTo(amtTo) <= 0;
                    }
                }

                if (flag1 && flag2) {

                    if (isexcedata) {
                        if (costElementByCostAccount) {
                            if (isExce1 || isExce2 || isExce3 || isExce4 || isExce5) {
                                vs.addRow(getGroupVsRowArray(row, fieldsList));
                            }
                        } else if (isExce1 || isExce2 || isExce3 || isExce4) {
                            vs.addRow(getGroupVsRowArray(row, fieldsList));
                        }
                    } else {
                        vs.addRow(getGroupVsRowArray(row, fieldsList));
                    }
                }

                int rowCount = vs.getCount();
                if (rowCount >= 1000) {
                    model.batchCreateNewEntryRow("entryentity", vs);
                    vs = getGroupTableValueSetter(fields);
                }
                // count counts every row read, not only rows added, so partitionSize limits rows
                // scanned. A limit of 500 stops after 500 reads across all datasets, even if fewer
                // rows were kept. A value of 0 means no limit.
                count++;
                if (partitionSize != 0 && count >= partitionSize) {
                    // Clearing search also ends the outer loop over datasets, not just this one.
                    search = false;
                    break;
                }
            }
        }
        int rowCount = vs.getCount();
        if (rowCount != 0) {
            model.batchCreateNewEntryRow("entryentity", vs);
        }
        model.endInit();
        this.getView().updateView("entryentity");
    }

    private TableValueSetter getGroupTableValueSetter(List<String> fields) {
        TableValueSetter vs = new TableValueSetter(new String[0]);
        for (String string : fields) {
            if (!"id".equals(string) && !"mversion".equals(string) && !"currency".equals(string)
                    && !"margin".equals(string) && !"periodnum".equals(string) && !"afteramount".equals(string)
                    && !"biztype".equals(string) && !"billtype".equals(string)) {
                vs.addField(string, new Object[0]);
            }
        }
        vs.addField("periodnum", new Object[0]);
        vs.addField("currency", new Object[0]);
        vs.addField("afteramount", new Object[0]);
        vs.addField("margin", new Object[0]);
        vs.addField("biztype", new Object[0]);
        vs.addField("billtype", new Object[0]);
        return vs;
    }

    /**
     * 构建当期余额关联的成本调整单明细集合，并联结当期成本调整单
     *
     * @return DataSet
     */
    private DataSet buildBalanceCostadjustData(DataSet balanceDataset, QFilter filters, boolean costElementByCostAccount) {
        List<Long> balanceids = new ArrayList<>(16);
        // The loop iterates a copy so that balanceDataset itself is not consumed.
        for (Row row : balanceDataset.copy()) {
            if (costElementByCostAccount) {
                String cur_balanceIds = row.getString("balanceids");
                // balanceids is a comma-separated list, and empty pieces are skipped: "1,,2,"
                // yields 1 and 2. A non-numeric piece throws.
                for (String s : cur_balanceIds.split(",")) {
                    if (!StringUtils.isEmpty(s)) {
                        balanceids.add(Long.parseLong(s));
                    }
                }
            } else {
                balanceids.add(row.getLong("id"));
            }
        }

        // 获取当前期间的余额id集合
        DynamicObject periodFilter = (DynamicObject) this.getModel().getValue("periodfilter");
        // The period is encoded as year*100 + period number; period 3 of year p gives p*100+3.
        // Period numbers must stay below 100.
        int period = periodFilter.getInt("periodyear") * 100 + periodFilter.getInt("periodnumber");
        String balEntity = "cal_balance";
        boolean isNewBalance = CalBalanceModelHelper.isNewBalance();

        // The new balance model stores balances in cal_bal instead of cal_balance.
        if (isNewBalance) {
            balEntity = "cal_bal";
        }
        // This keeps only the collected balance ids that belong to the selected period.
        QFilter curPeriodFilter = new QFilter("id", "in", balanceids);
        curPeriodFilter.and("period", "=", period);
        List<Long> curPeriodBalId = new ArrayList<>(16);

        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                balEntity, "id", curPeriodFilter.toArray(), null)) {
            for (Row row : dataSet) {
                curPeriodBalId.add(row.getLong("id"));
            }
        }

        // 查询当期余额对应的成本调整单明细
        QFilter curPeriBalIdFilter = new QFilter("balanceid", "in", curPeriodBalId);
        // The caller's filters are combined with the current-period balance id filter.
        DataSet balAdjDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cal_balance_costadjust", getBalCostAdjustFields(),
                new QFilter[]{filters, curPeriBalIdFilter}, "");

        balAdjDs = balAdjJoinCurCostAdjDs(balAdjDs);

        return balAdjDs;
    }

    /**
     * 余额成本调整集合联结当期成本调整单，按单据状态和核算状态生成导出标识
     *
     * @return balAdjDs
     */
    private DataSet balAdjJoinCurCostAdjDs(DataSet balAdjDs) {
        DataSet curPeriodDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costadjustbill",
                "id,billstatus,calstatus", getCurPeriodAdjFilter().toArray(), null);
        // Field names are captured before the join, so the select keeps every original cost adjust
        // column.
        String[] fieldNames = balAdjDs.getRowMeta().getFieldNames();
        // The status pairs map to flags: billstatus C with calstatus A gives C, B with C gives D,
        // C with C gives E, and anything else gives B. The string ends in "as " so an alias can be
        // appended.
        String flag = "case when billstatus = 'C' and calstatus = 'A' then 'C' when billstatus = 'B' and calstatus = 'C' then 'D' when billstatus = 'C' and calstatus = 'C' then 'E' else 'B' end as ";
        // Rows are matched where costadjustbillid equals the bill id. The same expression fills
        // both exportflag and exportflagbak.
        balAdjDs = balAdjDs.join(curPeriodDs).on("costadjustbillid", "id")
                .select(fieldNames, new String[]{flag + " exportflag", flag + " exportflagbak"}).finish();
        return balAdjDs;
    }

}
