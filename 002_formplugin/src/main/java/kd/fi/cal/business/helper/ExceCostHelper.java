/*
 * Reads period-end balances and the period-end balance cost adjustment bills already generated, so
 * that the two can be matched on shared dimensions. getBalanceFields builds the select list for
 * the balance table, which is cal_bal or cal_balance depending on
 * CalBalanceModelHelper.isNewBalance(). buildBalanceData queries that table and, when cost
 * elements follow the cost account, folds the element rows of a balance into one row.
 * getBalDimFields gives the matching dimensions, including extension fields present on both the
 * balance and the adjustment bill, and createCostAdjust_matched_BALEND selects those dimensions
 * from the bills together with bill id, number, export flags and margin. getCalBal_balanceDataSet
 * reads end quantity and cost by id and returns null instead of an empty set.
 */
package kd.fi.cal.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Collector;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.helper.PeriodHelper;

/**
 * 期末余额出单帮助类：余额取数字段、余额与成本调整单的匹配维度，以及已生成的期末余额调整单
 */
public class ExceCostHelper {

    /**
     * 余额与调整单分录的匹配维度：出单时写入调整单分录的余额维度
     */
    private static final String[] DIM_FIELDS = {"storageorgunit", "warehouse", "location", "material", "lot", "owner",
            "ownertype", "assist", "project", "configuredcode", "tracknumber", "invtype", "invstatus"};

    /**
     * Cost element and sub-element fields; getBalanceFields and createCostAdjust_matched_BALEND
     * select the real columns only in the by-element case, and a constant 0 or nothing otherwise.
     */
    private static final String[] ELEMENT_FIELDS = {"costelement", "costsubelement"};

    /**
     * 余额的其他字段
     */
    private static final String[] BALANCE_FIELDS = {"id", "calorg", "costaccount", "currency", "baseunit", "mversion"};

    /**
     * 调整单状态对应的出单标识：已审核未核算C，已提交已核算D，已审核已核算E，其他B
     */
    private static final String EXPORTFLAG = "case when billstatus = 'C' and calstatus = 'A' then 'C' "
            + "when billstatus = 'B' and calstatus = 'C' then 'D' when billstatus = 'C' and calstatus = 'C' then 'E' else 'B' end";

    /**
     * 余额数据：id、余额字段、匹配维度、期末数量periodendqty与期末实际成本periodendactualcost。
     * When cost elements follow the cost account, the element rows of one balance are summed into one
     * row: the quantity is the largest element row's, the cost the sum, balanceids lists the ids of the
     * element rows (",101,102") and id is the first of them.
     */
    public static DataSet buildBalanceData(QFilter filter, boolean costElementByCostAccount) {
        // The select list comes from getBalanceFields(false, true, ...), so the end quantity and
        // cost arrive under the aliases periodendqty and periodendactualcost on either balance
        // table.
        DataSet balanceDataSet = QueryServiceHelper.queryDataSet(ExceCostHelper.class.getName(), getBalanceEntity(),
                getBalanceFields(false, true, costElementByCostAccount), new QFilter[]{filter}, null);
        if (!costElementByCostAccount) {
            return balanceDataSet;
        }
        // Groups by every selected field except the id, the two element fields and the two
        // amounts, so rows that agree on all other fields fall into one group.
        List<String> groupFields = new ArrayList<>(Arrays.asList(balanceDataSet.getRowMeta().getFieldNames()));
        groupFields.removeAll(Arrays.asList("id", "costelement", "costsubelement", "periodendqty", "periodendactualcost"));
        String[] groupFieldArr = groupFields.toArray(new String[0]);
        // The result row keeps the group fields in this order and appends id, periodendqty,
        // periodendactualcost and balanceids; the element fields are not in the result.
        return balanceDataSet.groupBy(groupFieldArr)
                .reduceGroup(new ElementBalanceReduceFunction(balanceDataSet.getRowMeta(), groupFieldArr));
    }

    /**
     * 余额与成本调整单的匹配维度，与汇总方式无关；hasElement时新余额表再加成本要素、成本子要素
     */
    public static Set<String> getBalDimFields(String sumType, boolean hasElement) {
        // A LinkedHashSet keeps the DIM_FIELDS order first and drops any extension field whose
        // name is already a fixed dimension.
        Set<String> dimFields = new LinkedHashSet<>(Arrays.asList(DIM_FIELDS));
        dimFields.addAll(getExDimFields());
        if (hasElement && CalBalanceModelHelper.isNewBalance()) {
            dimFields.addAll(Arrays.asList(ELEMENT_FIELDS));
        }
        return dimFields;
    }

    /**
     * 已生成的期末余额调整单分录：匹配维度 + costadjustbillid、costadjustbillno、exportflag、exportflagbak、
     * margin（余额的差额，业务类型B的调整金额取反）。
     * Bills of the cost account are read from filters and the period; without a period, the filters
     * from the page carry it, and otherwise the account's current period is used. With cost elements by
     * cost account and element dimensions, one row per sub-entry carries its element and amount.
     */
    public static DataSet createCostAdjust_matched_BALEND(boolean costElementByCostAccount, Set<String> dims,
            QFilter[] filters, Long costAccountId, Long periodId, boolean fromPage) {
        // Element values are read from the bills' sub-entries only when elements follow the cost
        // account and the caller's dimensions include costelement.
        boolean byElement = costElementByCostAccount && dims.contains("costelement");
        List<QFilter> qFilters = new ArrayList<>(filters.length + 1);
        QFilter filter = new QFilter("createtype", "=", CostAdjustBilCreateTypeEnum.END_BAL_BILL.getValue());
        filter.and(new QFilter("costaccount", "=", costAccountId));
        // If no current period is found for the account, no period filter is added at all, so
        // bills of every period of that account match.
        if (periodId != null) {
            filter.and(new QFilter("period", "=", periodId));
        } else if (!fromPage) {
            DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
            if (currentPeriod != null) {
                filter.and(new QFilter("period", "=", currentPeriod.getLong("id")));
            }
        }
        qFilters.add(filter);
        // Null entries of filters are skipped; the fixed filter built above is always the first
        // one.
        for (QFilter curFilter : filters) {
            if (curFilter != null) {
                qFilters.add(curFilter);
            }
        }

        List<String> selects = new ArrayList<>(Arrays.asList("id as costadjustbillid", "billno as costadjustbillno",
                "billstatus", "calstatus", "biztype"));
        List<String> items = new ArrayList<>(dims.size() + 5);
        for (String dim : dims) {
            if (Arrays.asList(ELEMENT_FIELDS).contains(dim)) {
                // Bills without element sub-entries match the zero elements of such balances.
                if (byElement) {
                    selects.add("entryentity.subentryentity." + dim + " as " + dim);
                    items.add(dim);
                } else {
                    items.add("0 as " + dim);
                }
            } else {
                selects.add("entryentity." + dim + " as " + dim);
                items.add(dim);
            }
        }
        selects.add(byElement ? "entryentity.subentryentity.sub_adjustamt as adjustamt" : "entryentity.adjustamt as adjustamt");
        // The entity depends on costElementByCostAccount alone, while the field level chosen above
        // also depends on byElement.
        String entity = costElementByCostAccount ? "cal_costadjust_subentity" : "cal_costadjustbill";
        DataSet costAdjustDataSet = QueryServiceHelper.queryDataSet(ExceCostHelper.class.getName(), entity,
                String.join(",", selects), qFilters.toArray(new QFilter[0]), null);

        // At this point items lists the dimensions in dims order; the bill id, number, both flags
        // and margin follow, and this is the column layout of the returned set.
        items.add("costadjustbillid");
        items.add("costadjustbillno");
        items.add(EXPORTFLAG + " as exportflag");
        items.add(EXPORTFLAG + " as exportflagbak");
        // Example: a bill of biztype B with adjustamt 120 gives margin -120; any other biztype
        // gives 120.
        items.add("case when biztype = 'B' then 0 - adjustamt else adjustamt end as margin");
        return costAdjustDataSet.select(items.toArray(new String[0]));
    }

    /**
     * 按id查余额的期末数量与期末成本，无数据时返回null。Fields: id with baseqty_bal and actualcost_bal on
     * the new balance table, id with periodendqty and periodendactualcost on the old one; with cost
     * elements by cost account, the summed rows of buildBalanceData.
     */
    public static DataSet getCalBal_balanceDataSet(boolean costElementByCostAccount, QFilter qfilter, boolean isNewBalance) {
        DataSet balanceDataSet;
        // With elements by cost account, qfilter applies to the element rows before they are
        // summed.
        if (costElementByCostAccount) {
            balanceDataSet = buildBalanceData(qfilter, true);
        } else {
            // The field names differ between the two tables, so callers must read baseqty_bal and
            // actualcost_bal on the new one.
            String balName = isNewBalance ? "cal_bal" : "cal_balance";
            String fields = isNewBalance ? "id,baseqty_bal,actualcost_bal" : "id,periodendqty,periodendactualcost";
            balanceDataSet = QueryServiceHelper.queryDataSet(ExceCostHelper.class.getName(), balName, fields,
                    new QFilter[]{qfilter}, null);
        }
        // The set is closed before null is returned, so a caller only has to close a non-null
        // result.
        if (balanceDataSet.isEmpty()) {
            balanceDataSet.close();
            return null;
        }
        return balanceDataSet;
    }

    /**
     * 余额字段，逗号分隔：id、余额字段、匹配维度；成本要素按成本账簿核算时加成本要素、成本子要素。
     *
     * @param showField 用作分录字段名，带 periodendqty、periodendactualcost
     * @param withEndQtyAmt 用于取数，期末数量、期末实际成本以 periodendqty、periodendactualcost 为别名；
     *                     新余额表不按要素核算时成本要素、成本子要素取0
     * @param costElementByCostAccount 成本要素按成本账簿核算
     */
    public static String getBalanceFields(boolean showField, boolean withEndQtyAmt, boolean costElementByCostAccount) {
        // List order: BALANCE_FIELDS, DIM_FIELDS, extension fields not already present, element
        // fields or constant 0 columns, then the two amounts.
        List<String> fields = new ArrayList<>(32);
        fields.addAll(Arrays.asList(BALANCE_FIELDS));
        fields.addAll(Arrays.asList(DIM_FIELDS));
        for (String exField : getBalanceExFields()) {
            if (!fields.contains(exField)) {
                fields.add(exField);
            }
        }
        boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
        if (costElementByCostAccount) {
            fields.addAll(Arrays.asList(ELEMENT_FIELDS));
        } else if (withEndQtyAmt && isNewBalance) {
            fields.add("0 as costelement");
            fields.add("0 as costsubelement");
        }
        if (showField) {
            fields.add("periodendqty");
            fields.add("periodendactualcost");
        } else if (withEndQtyAmt) {
            fields.add(isNewBalance ? "baseqty_bal as periodendqty" : "periodendqty");
            fields.add(isNewBalance ? "actualcost_bal as periodendactualcost" : "periodendactualcost");
        }
        return String.join(",", fields);
    }

    /**
     * 成本要素按成本账簿核算：仅新余额表，且成本账簿的核算政策按成本要素核算
     */
    public static boolean getCostElementByCostAccount(long costAccountId) {
        // The balance model check runs first, so on the old balance table the account parameter is
        // never read.
        return CalBalanceModelHelper.isNewBalance() && ParamsHelper.getCostElementByCostAccount(costAccountId);
    }

    private static String getBalanceEntity() {
        return CalBalanceModelHelper.isNewBalance() ? "cal_bal" : "cal_balance";
    }

    /**
     * 余额上的扩展匹配字段
     */
    private static Set<String> getBalanceExFields() {
        Set<String> exFields = CommonSettingHelper.getExFieldSet();
        // Keeps only the configured extension fields that exist on the current balance entity.
        exFields.retainAll(MetadataServiceHelper.getDataEntityType(getBalanceEntity()).getAllFields().keySet());
        return exFields;
    }

    /**
     * 余额与调整单上都有的扩展匹配字段，出单时由余额带到调整单分录
     */
    private static Set<String> getExDimFields() {
        Set<String> exFields = getBalanceExFields();
        // Narrows further to fields also on cal_costadjustbill, so an extension dimension is
        // matched only when both sides carry it.
        exFields.retainAll(MetadataServiceHelper.getDataEntityType("cal_costadjustbill").getAllFields().keySet());
        return exFields;
    }

    /**
     * Sums the element rows of one balance: group fields as they are, id of the first row, the largest
     * quantity, the summed cost and the ids of all rows.
     */
    private static class ElementBalanceReduceFunction extends ReduceGroupFunctionWithCollector {
        private static final long serialVersionUID = 1L;
        private final String[] groupFields;
        private final RowMeta resultMeta;

        ElementBalanceReduceFunction(RowMeta rowMeta, String[] groupFields) {
            this.groupFields = groupFields;
            // Layout: the group fields at their own indexes with types from the query's row meta,
            // then id, periodendqty, periodendactualcost and balanceids in the last four slots.
            Field[] fields = new Field[groupFields.length + 4];
            for (int i = 0; i < groupFields.length; i++) {
                fields[i] = rowMeta.getField(groupFields[i]);
            }
            fields[groupFields.length] = new Field("id", DataType.LongType);
            fields[groupFields.length + 1] = new Field("periodendqty", DataType.BigDecimalType);
            fields[groupFields.length + 2] = new Field("periodendactualcost", DataType.BigDecimalType);
            fields[groupFields.length + 3] = new Field("balanceids", DataType.StringType);
            this.resultMeta = new RowMeta(fields);
        }

        @Override
        public void reduce(Iterator<Row> rows, Collector collector) {
            Object[] values = new Object[resultMeta.getFieldCount()];
            BigDecimal periodendqty = null;
            BigDecimal periodendactualcost = BigDecimal.ZERO;
            StringBuilder balanceids = new StringBuilder();
            while (rows.hasNext()) {
                Row row = rows.next();
                // The id slot is empty only until the first row has been read, so the group values
                // and the id are copied from the first row of the group.
                if (values[groupFields.length] == null) {
                    for (int i = 0; i < groupFields.length; i++) {
                        values[i] = row.get(groupFields[i]);
                    }
                    values[groupFields.length] = row.getLong("id");
                }
                BigDecimal qty = row.getBigDecimal("periodendqty") == null ? BigDecimal.ZERO : row.getBigDecimal("periodendqty");
                // Example: element rows 101 and 102 with quantities 10 and 10 and costs 30 and 20
                // give quantity 10 and cost 50; a null quantity or cost counts as 0.
                periodendqty = periodendqty == null ? qty : periodendqty.max(qty);
                BigDecimal cost = row.getBigDecimal("periodendactualcost");
                periodendactualcost = periodendactualcost.add(cost == null ? BigDecimal.ZERO : cost);
                balanceids.append(",").append(row.getLong("id"));
            }
            values[groupFields.length + 1] = periodendqty == null ? BigDecimal.ZERO : periodendqty;
            values[groupFields.length + 2] = periodendactualcost;
            values[groupFields.length + 3] = balanceids.toString();
            collector.collect(values);
        }

        @Override
        public RowMeta getResultRowMeta() {
            return resultMeta;
        }
    }
}
