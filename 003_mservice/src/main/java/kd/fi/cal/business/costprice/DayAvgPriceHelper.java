/*
 * Computes average unit prices per calorg and material as of a date, from cost record entries. One
 * query applies the org, book date, audited status, material and optional extra filter. The rows
 * are folded into running quantity and cost pairs keyed by org and material. Pairs with a nonzero
 * quantity are then divided into prices.
 */
package kd.fi.cal.business.costprice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 指定日期加权单价：核算组织、物料截至该日（记账日期）的已审核核算成本记录，入库加、出库减，
 * 单价 = 实际成本合计 / 数量合计。结果键为 "核算组织id|物料id"，数量合计为0的不返回。
 */
public class DayAvgPriceHelper {

    private final Set<Long> calOrgIds;
    private final Date calDate;
    private final Set<Long> matIds;
    /**
     * An optional condition ANDed into the query; null adds nothing.
     */
    private final QFilter dimFilter;

    public DayAvgPriceHelper(Set<Long> calOrgIds, Date calDate, Set<Long> matIds, QFilter dimFilter) {
        this.calOrgIds = calOrgIds;
        this.calDate = calDate;
        this.matIds = matIds;
        this.dimFilter = dimFilter;
    }

    public Map<String, BigDecimal> getDayAvgPrice() {
        QFilter filter = new QFilter("calorg", "in", calOrgIds).and("bookdate", "<=", calDate);
        // Status C is the same billstatus that CalProcessHandle writes on the cost records it
        // creates.
        filter.and("billstatus", "=", "C").and("entry.material", "in", matIds);
        if (dimFilter != null) {
            filter.and(dimFilter);
        }
        Map<String, BigDecimal[]> qtyCostMap = new HashMap<>(16);
        try (DataSet costRecords = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_costrecord",
                "calorg,calbilltype,entry.material as material,entry.baseqty as qty,entry.actualcost as cost", filter.toArray(), null)) {
            for (Row row : costRecords) {
                // For example, org 100 and material 200 give the key "100|200".
                BigDecimal[] qtyCost = qtyCostMap.computeIfAbsent(row.getLong("calorg") + "|" + row.getLong("material"),
                        k -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
                // Only calbilltype OUT is subtracted; any other value, including null, counts as
                // inbound. Example: in 10 at cost 50 and out 4 at cost 20 give qty 6 and cost 30.
                BigDecimal sign = "OUT".equals(row.getString("calbilltype")) ? BigDecimal.ONE.negate() : BigDecimal.ONE;
                qtyCost[0] = qtyCost[0].add(sign.multiply(row.getBigDecimal("qty")));
                qtyCost[1] = qtyCost[1].add(sign.multiply(row.getBigDecimal("cost")));
            }
        }
        Map<String, BigDecimal> calOrgMatAvgPriceMap = new HashMap<>(qtyCostMap.size());
        for (Map.Entry<String, BigDecimal[]> qtyCost : qtyCostMap.entrySet()) {
            // A zero net quantity is skipped to avoid dividing by zero, while a negative one still
            // yields a price. Cost 30 over qty 6 gives 5.0000000000.
            if (qtyCost.getValue()[0].signum() != 0) {
                calOrgMatAvgPriceMap.put(qtyCost.getKey(), qtyCost.getValue()[1].divide(qtyCost.getValue()[0], 10, RoundingMode.HALF_UP));
            }
        }
        return calOrgMatAvgPriceMap;
    }
}
