/*
 * Prices each parameter group by walking the entries of the first loaded price scheme in order,
 * stopping at the first cost price type that yields a price. Both supported types call
 * CostPrice4SCMHelper.getAvgPrice. The current type passes no period, and the opening type passes
 * the cost account's current period encoded as year*100+number. Other types are passed over, and a
 * parameter group with no price is left out of the result.
 */
package kd.fi.cal.business.costprice;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cal.common.helper.PeriodHelper;

/**
 * 按取价方案取价：取满足过滤条件的第一个取价方案（cal_pricescheme），按其分录的成本价类别依次取价，取到即止。
 * 成本价类别 YS-DQJQPJ-001 为当期加权平均价（当前余额），YS-QCJQPJ-001 为期初加权平均价（参数中成本账簿
 * costaccount 当前期间的期初余额）。返回的价格同时带出取到价格的成本价类别。
 */
public class CostPrice4Others {

    private static final String CUR_AVG_PRICE = "YS-DQJQPJ-001";
    private static final String BEGIN_AVG_PRICE = "YS-QCJQPJ-001";

    /**
     * @return 没有取价方案时为 null
     */
    public Map<Object, Map<String, Object>> getPriceFromEntryParmsMap(Map<Object, Map<String, Object>> params, QFilter schemeFilter) {
        // Only id, number and the entry cost price are loaded. When several schemes match the
        // filter, only the first in load order is used.
        DynamicObject[] schemes = BusinessDataServiceHelper.load("cal_pricescheme", "id,number,entry.costprice", schemeFilter.toArray());
        if (schemes.length == 0) {
            return null;
        }
        CostPrice4SCMHelper priceHelper = new CostPrice4SCMHelper();
        Map<Object, Map<String, Object>> result = new HashMap<>(params.size());
        for (Map.Entry<Object, Map<String, Object>> param : params.entrySet()) {
            for (DynamicObject schemeEntry : schemes[0].getDynamicObjectCollection("entry")) {
                String costPrice = schemeEntry.getString("costprice");
                BigDecimal price = null;
                if (CUR_AVG_PRICE.equals(costPrice)) {
                    price = priceHelper.getAvgPrice(param.getValue(), null);
                } else if (BEGIN_AVG_PRICE.equals(costPrice) && param.getValue().get("costaccount") != null) {
                    DynamicObject period = PeriodHelper.getCurrentPeriod(Long.valueOf(param.getValue().get("costaccount").toString()));
                    if (period != null) {
                        // A period year with period number 5 becomes year*100+5, the integer that
                        // getAvgPrice compares against the balance period fields.
                        price = priceHelper.getAvgPrice(param.getValue(), period.getInt("periodyear") * 100 + period.getInt("periodnumber"));
                    }
                }
                if (price != null) {
                    Map<String, Object> priceMap = new HashMap<>(2);
                    priceMap.put(CostPrice4SCMHelper.KEY_PRICE, price);
                    // costprice records which type produced the price, so the caller can tell a
                    // current price from an opening one.
                    priceMap.put("costprice", costPrice);
                    result.put(param.getKey(), priceMap);
                    break;
                }
            }
        }
        return result;
    }
}
