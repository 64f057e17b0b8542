// Stand-in for the platform class kd.bos.servicehelper.balance.BalanceServiceHelper: the columns of a balance model by role.
package kd.bos.servicehelper.balance;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.entity.balance.BizDataType;

public class BalanceServiceHelper {
    /** Each asked role with its columns (empty when the model's metadata names none). */
    public static Map<BizDataType, Set<String>> loadBizData(String entity, Set<BizDataType> types) {
        Map<BizDataType, Set<String>> map = new HashMap<>();
        for (BizDataType t : types) {
            map.put(t, BalanceTB.getBalanceTB(entity).getColsByDataType(new BizDataType[]{t}));
        }
        return map;
    }
}
