/*
 * Joins arrays in order into one newly allocated array.
 */
package kd.fi.cal.common.util;

import java.util.Arrays;

/**
 * 数组工具
 */
public class ArrayUtils {

    /**
     * 按顺序拼接数组，如 ({a,b}, {c}, {d,e}) 得到 {a,b,c,d,e}；结果的元素类型与第一个数组相同
     */
    @SafeVarargs
    public static <T> T[] concatAll(T[] first, T[]... rest) {
        int totalLength = first.length;
        for (T[] array : rest) {
            totalLength += array.length;
        }
        // copyOf keeps first's runtime element type, so a later array whose elements don't fit it
        // makes arraycopy throw ArrayStoreException; any null array throws.
        T[] result = Arrays.copyOf(first, totalLength);
        int offset = first.length;
        for (T[] array : rest) {
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }
        return result;
    }
}
