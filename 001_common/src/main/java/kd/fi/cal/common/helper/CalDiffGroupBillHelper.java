/*
 * Reads a database parameter that switches group difference bills on or off, and cleans up or
 * inspects those bills only when it is on. Deletion removes `cal_costdiffgroupbill` records by id
 * under a sharding hint that limits routing to the given cost accounts. It then resets the bill
 * number and id on every `t_cal_stdcostdiffentry` row that pointed at them. The voucher lookup
 * finds which group bills already have vouchers and maps them back to their source difference
 * bills through the caller's map.
 */
package kd.fi.cal.common.helper;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.cal.common.util.CommonUtils;

import org.apache.commons.lang.StringUtils;

/**
 * 差异组报单服务类
 *
 */
public class CalDiffGroupBillHelper {

    /**
     * 是否生成生成差异组报单参数
     * 只有该参数为ture时才启用差异组报单的功能
     */
    public static boolean getIsgroupdiff() {
        String isgroupdiffbill = CalDbParamServiceHelper.getString("isgroupdiffbill", null);//是否启用差异组报单参数
        // Only the exact, case-sensitive string "true" enables the feature; a missing parameter
        // (null) or any other text such as "TRUE" yields false.
        if (isgroupdiffbill != null && "true".equals(isgroupdiffbill)) {
            return true;//true，差异组报单
        }
        return false;//false，按月汇总单据
    }

    /**
     * 删除差异组报单
     *
     * @param diffGroupIdSet 差异组id
     */
    public static void deleteGroupDiffBill(Set<Long> diffGroupIdSet, Set<Long> accountIdSet) {
        // The switch is checked first, so with the feature off nothing is deleted even when ids
        // are passed in.
        if (!getIsgroupdiff()) {//如果不启用差异组报单的功能，则直接返回，不必删除差异组报单
            return;
        }

        // An empty id set skips both the delete and the entry update, so no statement with an
        // empty IN list is built.
        if (!diffGroupIdSet.isEmpty()) {
            //删除差异组报单
            try (ShardingHintContext ctx = ShardingHintContext.create("t_cal_stdcostdiff", new ShardingHintContext.ShardingHintCondition[]{new ShardingHintContext.ShardingHintCondition("fcostaccount", FilterType.in_range, accountIdSet)})) {
                ctx.set();
                DeleteServiceHelper.delete("cal_costdiffgroupbill",
                        new QFilter[]{new QFilter("id", "in", diffGroupIdSet)});

                // 清除分录上的差异组报单信息
                String updateSql = "UPDATE t_cal_stdcostdiffentry SET FGROUPDIFFBILLNUM = ' ',FGROUPDIFFBILLID = 0 WHERE FGROUPDIFFBILLID in (" + StringUtils.join(diffGroupIdSet, ",") + ")";
                DB.execute(CommonUtils.getCalDBRouteKey(), updateSql);
            }

        }
    }

    /**
     * 查询已经生成差异组报单凭证的单据ids
     *
     * @param diffGroupIdSet     差异组ids
     * @param diffBillAndGroupBillMap 单据id和差异组报单对应关系
     */
    public static Set<Long> getHasVoucherDiffBill(Set<Long> diffGroupIdSet, Map<Long, Set<Long>> diffBillAndGroupBillMap) {
        //查询已经生成凭证的差异组报单的id
        QFilter q = new QFilter("id", "in", diffGroupIdSet);
        // Only group bills flagged as having a voucher are read; the query returns just their ids.
        q.and("isvoucher", "=", Boolean.valueOf(true));
        Set<Long> hasVoucherDiffBillIds = new HashSet<>(16);
        Set<Long> hasVoucherDiffGroupBillIds = new HashSet<>(16);
        try (DataSet hasVoucherGroupBillDs = QueryServiceHelper.queryDataSet("CalDiffGroupBillHelper-querydiffgroupbill", "cal_costdiffgroupbill", "id", q.toArray(), null)) {
            for (Row row : hasVoucherGroupBillDs) {
                hasVoucherDiffGroupBillIds.add(row.getLong("id"));
            }
        }

        // With no vouchered group bill, the empty set is returned without walking the map.
        if (hasVoucherDiffGroupBillIds.isEmpty()) {
            return hasVoucherDiffBillIds;
        }

        for (Map.Entry<Long, Set<Long>> entry : diffBillAndGroupBillMap.entrySet()) {
            Long diffBillId = entry.getKey();
            Set<Long> diffGroupBillSet = entry.getValue();
            // A difference bill is included as soon as any one of its group bills has a voucher.
            // For example, {10→{5,6}, 11→{7}} with vouchered {6} returns {10}.
            for (Long diffGroupBillId : diffGroupBillSet) {
                if (hasVoucherDiffGroupBillIds.contains(diffGroupBillId)) {
                    hasVoucherDiffBillIds.add(diffBillId);
                    // Stopping at the first match avoids checking the remaining group bills of an
                    // id that is already added.
                    break;
                }
            }
        }
        return hasVoucherDiffBillIds;
    }
}
