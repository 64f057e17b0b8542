// Stand-in for the platform class kd.bos.dataentity.utils.StringUtils: string tests and joining.
package kd.bos.dataentity.utils;

public class StringUtils {
    /** Blank counts as empty: the platform stores an empty text as " " (e.g. CostPriceSourceTypeEnum's lists). */
    public static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static String join(Object[] items, char separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(items[i]);
        }
        return sb.toString();
    }
}
