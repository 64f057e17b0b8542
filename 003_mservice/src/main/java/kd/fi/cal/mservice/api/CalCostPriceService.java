/*
 * Declares cost pricing lookups, checks of bill fields and legality, updates of cost records, and
 * cached period-opening prices.
 */
package kd.fi.cal.mservice.api;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;

/**
 * 成本取价及成本更新服务
 */
public interface CalCostPriceService {

    /**
     * Both getPrice variants key their input and their result by the same caller-chosen Object,
     * one map of values per key.
     */
    Map<Object, Map<String, Object>> getPrice(Map<Object, Map<String, Object>> params);

    Map<Object, Map<String, Object>> getPrice4ExtSys(String priceObject, Map<Object, Map<String, Object>> params);

    Map<String, Map<String, String>> getBillFields(Set<String> billTypes);

    Map<String, Map<String, String>> getBizBillFields(Set<String> billTypes);

    Map<String, Object> checkBizLegality(List<Map<String, Object>> paramList);

    void updateCalCostRecord(List<Map<String, Object>> paramList);

    /**
     * The result is keyed by String even though the inputs are Long id sets.
     */
    Map<String, BigDecimal> getDayAvgPrice(Set<Long> calOrgIds, Date calDate, Set<Long> matIds, QFilter dimFilter);

    String getPeriodBeginCostPriceByCache(Long costAccountId, Long periodId, Set<Long> storageorgunitIds, Set<Long> materialids, boolean isdetail);
}
