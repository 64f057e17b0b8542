/*
 * Checks and applies cost updates to costing records for business-bill entries. resolveParams
 * turns each caller map (entity name, bill id, entry id, cost, qty) into one parameter map per
 * matching audited, non-split costing record, holding its cost account, a record filter, the
 * quantity and the cost times the record's exchange rate. checkBizLegality replays each such
 * filter against costing-record entries and collects every rule violation into one message.
 * updateCalCostRecord passes the same resolved list to MaterialCostUpdator and does not call
 * checkBizLegality itself. Current periods are cached per instance by cost account.
 */
package kd.fi.cal.mservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.helper.PeriodHelper;

public class CalCostPriceServiceHelper {

    /**
     * Keys of the parameter maps that resolveParams builds and checkBizLegality reads.
     */
    private static final String PARAMKEY_QTY = "qty";
    private static final String PARAMKEY_FILTER = "filter";
    private static final String PARAMKEY_PRICE = "price";
    private static final String PARAMKEY_COST = "cost";
    private static final String PARAMKEY_COSTACCOUNT = "costaccount";
    /**
     * Bill type id compared in the invoice-verification check; only rows of this bill type are
     * checked for verified sub-bills.
     */
    private static final Long IM_PURINBILL_STD_BT_S = 366348248593474560L;

    /**
     * Cost account id to current period id, filled lazily by getCurrentPeriodID and never cleared,
     * so one instance keeps the first period it looked up.
     */
    private Map<Long, Long> currentPeriodCache = new HashMap<>();

    /**
     * Returns a map with "success" true, or false plus "errmsg" holding every collected message in
     * list toString form, such as "[msg1, msg2]". Errors from all parameter maps go into one list,
     * and a parameter map that finds no rows skips its remaining checks.
     */
    Map<String, Object> checkBizLegality(List<Map<String, Object>> paramList) {
        List<Map<String, Object>> params = resolveParams(paramList);
        List<String> errorInfos = new LinkedList<>();
        for (Map<String, Object> paramMap : params) {
            BigDecimal qty = (BigDecimal) paramMap.get(PARAMKEY_QTY);
            BigDecimal price = (BigDecimal) paramMap.get(PARAMKEY_PRICE);
            BigDecimal cost = (BigDecimal) paramMap.get(PARAMKEY_COST);
            Long costaccount = (Long) paramMap.get(PARAMKEY_COSTACCOUNT);
            QFilter filter = new QFilter("costaccount", "=", costaccount);
            // The filter from resolveParams narrows the account filter to the caller's entity,
            // bill and entry.
            QFilter exFilter = (QFilter) paramMap.get(PARAMKEY_FILTER);
            if (exFilter != null) {
                filter = filter.and(exFilter);
            }
            QFilter billStatusf = new QFilter("billstatus", "=", "C");
            filter.and(billStatusf);
            DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    "cal_costrecord_subentity",
                    "id,billno,calorg,costaccount,costaccount.costtype as costtype,period,issplitcreate,issplit,issubbillinvoiceverify,billtype,"
                            + "isvoucher,localcurrency.amtprecision as amtprecision,entry.id as entryid,entry.material "
                            + "as material,entry.baseqty as baseqty,entry.materialcost as materialcost,"
                            + "entry.processcost as processcost,entry.fee as fee,entry.resource as resource,"
                            + "entry.manufacturecost as manufacturecost,entry.actualcost as actualcost,entry.accounttype as "
                            + "accounttype,entry.fatherentryid as fatherentryid,entry.ancestorentryid as ancestorentryid",
                    filter.toArray(), null);

            // Only records with issplitcreate false are checked; the copy leaves dataSet
            // unconsumed.
            DataSet rootBillSet = dataSet.copy().filter("issplitcreate = false");
            // 计算主单期望总数量与实际总数量
            if (rootBillSet.isEmpty()) {
                errorInfos.add(ResManager.loadKDString("依据过滤条件没有查询出任何单据。", "MaterialCostUpdateServiceImpl_0",
                        "fi-cal-mservice"));
                // With no rows the quantity sum below would have nothing to read, so the other
                // checks are skipped.
                continue;
            }
            // groupBy with no fields sums over all rows and gives a single total row.
            DataSet sumDataSet = rootBillSet.copy().groupBy().sum("baseqty", "baseqty").finish();
            BigDecimal currentTotalQty = sumDataSet.next().getBigDecimal("baseqty");
            // compareTo ignores scale, so an expected 5 matches a total of 5.00; the message
            // strips trailing zeros for display.
            if (currentTotalQty.compareTo(qty) != 0) {
                String content = String.format(
                        ResManager.loadKDString("本次更新期望总数量%1$s与实际总数量%2$s不一致",
                                "MaterialCostUpdateServiceImpl_9", "fi-cal-mservice"),
                        qty.stripTrailingZeros().toPlainString(), currentTotalQty.stripTrailingZeros().toPlainString());
                errorInfos.add(content);
            }

            // 单据计价方法不能是实时移动或先进先出
            DataSet accountTypeSet =
                    rootBillSet.copy().filter("accounttype in ('" + AccountTypeEnum.FIN_FOUT.getValue()
                            + "','" + AccountTypeEnum.MOVE_ADD_AVERAGE.getValue() + "')");
            // Rows are per entry, so a bill with several matching entries adds one message per
            // entry.
            while (accountTypeSet.hasNext()) {
                String content = String.format(ResManager.loadKDString("单据“%1$s”的计价方法为实时移动或先进先出不允许更新",
                        "MaterialCostUpdateServiceImpl_10", "fi-cal-mservice"), accountTypeSet.next().getString("billno"));
                errorInfos.add(content);
            }

            //不允许更新已产生凭证的单据
            DataSet voucherSet = rootBillSet.copy().filter("isvoucher = true");
            while(voucherSet.hasNext()) {
                String content = String.format(ResManager.loadKDString("单据“%1$s”已生成凭证不允许更新。",
                        "MaterialCostUpdateServiceImpl_11", "fi-cal-mservice"), voucherSet.next().getString("billno"));
                errorInfos.add(content);
            }
            //不允许更新往期单据
            DataSet periodSet = rootBillSet.copy();
            while (periodSet.hasNext()) {
                Row row = periodSet.next();
                // Compares each row's period to the current period of its own cost account, so
                // records under different accounts are each judged against their own account.
                if (!row.getLong("period").equals(getCurrentPeriodID(row.getLong("costaccount")))) {
                    String content = String.format(ResManager.loadKDString("单据“%1$s”为往期单据不允许更新。",
                            "MaterialCostUpdateServiceImpl_12", "fi-cal-mservice"), row.getString("billno"));
                    errorInfos.add(content);
                }
            }

            //不允许更新子单已发票核销的单据
            DataSet invoiceSet = rootBillSet.copy().filter("billtype = " + IM_PURINBILL_STD_BT_S).filter(
                    "issubbillinvoiceverify = true");
            while (invoiceSet.hasNext()) {
                String content = String.format(ResManager.loadKDString("单据“%1$s”子单已发票核销不允许更新",
                        "MaterialCostUpdateServiceImpl_13", "fi-cal-mservice"), invoiceSet.next().getString("billno"));
                errorInfos.add(content);
            }
        }

        Map<String, Object> resultMap = new HashMap<>(16);
        if (errorInfos.isEmpty()) {
            resultMap.put("success", true);
        } else {
            resultMap.put("success", false);
            resultMap.put("errmsg", errorInfos.toString());
        }
        return resultMap;
    }

    /**
     * @param paramList 传入参数结构参考
     * <code>
     * Map<String, Object> param = new HashMap<>();
     *         param.put("entityobject","cal_salbill_std");
     *         param.put("billid","1810401790245913600");
     *         param.put("entryid","1810401790437879808");
     *         param.put("cost",new BigDecimal("168000"));
     *         param.put("qty",new BigDecimal("5"));
     * </code>
     */
    public void updateCalCostRecord(List<Map<String, Object>> paramList) {
        // 解析参数
        List<Map<String, Object>> params = resolveParams(paramList);
        // Parameter maps are used as resolved; no legality check runs in this method.
        new MaterialCostUpdator().updateMaterialCost(params);
    }

    /**
     * @param paramList 要更新成本的业务单据
     * @return 解析后的参数 costaccount: 成本账簿 filter: 核算成本记录的过滤条件 qty: 期望更新的总数量 cost:
     * 折算为本位币后的总成本
     */
    private List<Map<String, Object>> resolveParams(List<Map<String, Object>> paramList) {
        // The Algo context wraps all datasets created below and is closed when the method returns.
        try (AlgoContext context = Algo.newContext()) {
            Set<String> entityObjects = new HashSet<>(16);
            Set<Object> billIds = new HashSet<>(16);
            Set<Object> entryIds = new HashSet<>(16);
            // Collects the distinct keys of all inputs so one query loads every candidate costing
            // record; inputs with null or empty keys add nothing to the sets.
            for (Map<String, Object> map : paramList) {
                String entityObject = (String) map.get("entityobject");
                Object billId = map.get("billid");
                Object entryId = map.get("entryid");
                if (StringUtils.isNotEmpty(entityObject)) {
                    entityObjects.add(entityObject);
                }
                if (billId != null) {
                    billIds.add(billId);
                }
                if (entryId != null) {
                    entryIds.add(entryId);
                }
            }
            QFilter costRecordFilter = new QFilter("bizentityobject", "in", entityObjects);
            costRecordFilter.and("bizbillid", "in", billIds);
            costRecordFilter.and("entry.bizbillentryid", "in", entryIds);
            // Only original records with issplitcreate false and billstatus C are loaded.
            costRecordFilter.and("issplitcreate", "=", false);
            QFilter billStatusf = new QFilter("billstatus", "=", "C");
            costRecordFilter.and(billStatusf);
            List<Map<String, Object>> params = new ArrayList<>(16);
            try (DataSet costRecordDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    "cal_costrecord",
                    "costaccount,bizentityobject,bizbillid,exchangerate,entry.bizbillentryid",
                    costRecordFilter.toArray(), null)) {
                // A second pass matches each input to its own records among the combined result.
                for (Map<String, Object> map : paramList) {
                    String entityObject = (String) map.get("entityobject");
                    Object billId = map.get("billid");
                    Object entryId = map.get("entryid");
                    BigDecimal cost = (BigDecimal) map.get("cost");
                    BigDecimal qty = (BigDecimal) map.get("qty");
                    // Each input filters a fresh copy, so the shared query result is reused for
                    // every input.
                    DataSet tempDataSet = costRecordDataSet.copy();
                    // Starts from an always-true condition so that only the non-null keys of this
                    // input narrow the match.
                    QFilter qFilter = QFilter.of("1=1");
                    if (StringUtils.isNotEmpty(entityObject)) {
                        qFilter.and("bizentityobject", "=", entityObject);
                    }
                    if (billId != null) {
                        qFilter.and("bizbillid", "=", billId);
                    }
                    if (entryId != null) {
                        qFilter.and("entry.bizbillentryid", "=", entryId);
                    }
                    tempDataSet = tempDataSet.where(qFilter.toString());
                    // An input that matches no record adds nothing; one that matches several
                    // records, such as under several cost accounts, adds one map per record, each
                    // with the full quantity.
                    for (Row row : tempDataSet) {
                        Object costAccount = row.get("costaccount");
                        BigDecimal exchangerate = row.getBigDecimal("exchangerate");
                        Map<String, Object> paramMap = new HashMap<>(16);
                        paramMap.put(PARAMKEY_COSTACCOUNT, costAccount);
                        // The same filter object goes into every map made from this input and
                        // later joins the cost account condition in checkBizLegality.
                        paramMap.put(PARAMKEY_FILTER, qFilter);
                        // 数量
                        paramMap.put(PARAMKEY_QTY, qty);
                        // 本位币总金额
                        paramMap.put(PARAMKEY_COST, cost.multiply(exchangerate));
                        params.add(paramMap);
                    }
                }
            }
            return params;
        }
    }

    protected Long getCurrentPeriodID(Long costAccountID) {
        Long periodId = currentPeriodCache.get(costAccountID);
        if (periodId == null) {
            // Calls PeriodHelper only on the first lookup for an account; later calls reuse the
            // cached id.
            periodId = PeriodHelper.getCurrentPeriod(costAccountID).getLong("id");
            currentPeriodCache.put(costAccountID, periodId);
        }
        return periodId;
    }
}
