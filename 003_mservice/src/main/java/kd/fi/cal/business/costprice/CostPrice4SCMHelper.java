/*
 * Computes weighted average unit prices from balance rows. getAvgPrice builds a filter from the
 * period choice plus every non-null parameter entry and picks the new or old balance entity. It
 * then reduces the matching rows to one quantity total and one cost total. The public methods call
 * it for each parameter group and keep only the groups that get a price.
 */
package kd.fi.cal.business.costprice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.helper.CalBalanceModelHelper;

/**
 * 直接取价：每组取价参数的非空键都是余额字段条件（如 costaccount、calorg、material、owner），价格为匹配余额的
 * 加权平均单价 = 实际成本合计 / 数量合计。没有余额或数量合计为0的参数组不返回价格。
 */
public class CostPrice4SCMHelper {

    public static final String KEY_PRICE = "price";
    /**
     * 当前余额的截止期间
     */
    private static final int CURRENT_END_PERIOD = 999999;

    /**
     * 组织间交易取价
     */
    public Map<Object, Map<String, Object>> getCostPriceFromMap4SCM(Map<Object, Map<String, Object>> params) {
        // The result keeps the caller's keys. Groups without a price are absent rather than mapped
        // to null.
        Map<Object, Map<String, Object>> result = new HashMap<>(params.size());
        for (Map.Entry<Object, Map<String, Object>> param : params.entrySet()) {
            BigDecimal price = getAvgPrice(param.getValue(), null);
            if (price != null) {
                Map<String, Object> priceMap = new HashMap<>(2);
                priceMap.put(KEY_PRICE, price);
                result.put(param.getKey(), priceMap);
            }
        }
        return result;
    }

    /**
     * 外部单据取价，直接取价不区分适用对象
     */
    public Map<Object, Map<String, Object>> getCostPriceFromMap4ExtSys(String priceObject, Map<Object, Map<String, Object>> params) {
        return getCostPriceFromMap4SCM(params);
    }

    /**
     * @param beginPeriod 为空时取当前余额，否则取该期间（年*100+期）的期初余额
     */
    BigDecimal getAvgPrice(Map<String, Object> param, Integer beginPeriod) {
        // With beginPeriod P, the filter keeps rows where period < P <= endperiod, that is, the
        // balance open going into P. Without P, it keeps only rows whose endperiod is 999999.
        QFilter filter = beginPeriod == null ? new QFilter("endperiod", "=", CURRENT_END_PERIOD)
                : new QFilter("endperiod", ">=", beginPeriod).and("period", "<", beginPeriod);
        // Each non-null parameter becomes an equality condition on the balance field of the same
        // name, so keys must be valid balance field names. A null value widens the match instead
        // of filtering.
        for (Map.Entry<String, Object> field : param.entrySet()) {
            if (field.getValue() != null) {
                filter.and(field.getKey(), "=", field.getValue());
            }
        }
        boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
        String entity = isNewBalance ? "cal_bal" : "cal_balance_subentity";
        // 旧余额模型的数量在每个成本要素行重复，按余额取最大数量
        String selects = isNewBalance ? "id,baseqty_bal as qty,actualcost_bal as cost"
                : "id,periodendqty as qty,entryentity.sub_periodendactualcost as cost";
        // The first grouping by id takes one quantity per balance and sums cost over that
        // balance's element rows. The keyless second grouping then totals all balances. Example in
        // the old model: one balance with qty 10 on two element rows costing 30 and 20 becomes qty
        // 10, cost 50.
        DataSet balance = QueryServiceHelper.queryDataSet(getClass().getName(), entity, selects, filter.toArray(), null)
                .groupBy(new String[]{"id"}).max("qty").sum("cost").finish()
                .groupBy().sum("qty").sum("cost").finish();
        try {
            if (!balance.hasNext()) {
                return null;
            }
            Row row = balance.next();
            BigDecimal qty = row.getBigDecimal("qty");
            // No rows, or a null or zero quantity, returns null instead of dividing, which the
            // callers here treat as no price.
            if (qty == null || qty.signum() == 0) {
                return null;
            }
            // Ten decimal places with half-up rounding, so cost 50 over qty 3 gives 16.6666666667.
            return row.getBigDecimal("cost").divide(qty, 10, RoundingMode.HALF_UP);
        } finally {
            // The finally block closes the dataset on every path, including both early returns.
            balance.close();
        }
    }
}
