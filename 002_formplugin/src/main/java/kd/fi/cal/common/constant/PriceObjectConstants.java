package kd.fi.cal.common.constant;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 取价对象常量
 */
public class PriceObjectConstants {

    /**
     * Price objects priced from the in-side price table: A (入库单变动), B (核算单变动) and C (模版单据).
     * The out-side objects (D, E, H, I, K, L) and the external ones (G, J) are not in it.
     */
    private static final Set<String> IN_PRICE_OBJECTS = new HashSet<>(Arrays.asList("A", "B", "C"));

    /**
     * 是否入库类取价对象
     */
    public static boolean checkInPriceObject(String priceObject) {
        return IN_PRICE_OBJECTS.contains(priceObject);
    }
}
