/*
 * Holds stateless static helpers for the cost module: the cal database route, a SHA-256 key, comma
 * trimming, stack trace text, and batch splitting. getSplitList and getSplitDynList both split
 * sets through splitSet, and all split methods use the same SPLIT_SIZE.
 */
package kd.fi.cal.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;

/**
 * 核算公共工具：数据库路由、批次拆分、字符串处理
 */
public class CommonUtils {

    /**
     * Size of each batch returned by the getSplit methods.
     */
    private static final int SPLIT_SIZE = 1000;

    /**
     * 核算数据库路由
     */
    public static DBRoute getCalDBRouteKey() {
        return DBRoute.of("cal");
    }

    /**
     * SHA-256 digest of the UTF-8 text, Base64 encoded. Equal texts always give equal keys.
     */
    public static String getSHA256Base64Str(String str) {
        // Every Java platform must support SHA-256, so the catch only turns the checked exception
        // into a KDBizException.
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return Base64.getEncoder().encodeToString(digest.digest(str.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 去掉首尾的逗号，如",calorg,material," 得到 "calorg,material"。null 原样返回。
     */
    public static String trimComma(String str) {
        if (str == null) {
            return null;
        }
        int begin = 0;
        int end = str.length();
        // Both loops stop at begin == end, so a string of commas alone gives "".
        while (begin < end && str.charAt(begin) == ',') {
            begin++;
        }
        while (end > begin && str.charAt(end - 1) == ',') {
            end--;
        }
        return str.substring(begin, end);
    }

    /**
     * The exception's stack trace as text, cut to at most maxLen characters.
     */
    public static String getLogMessage(Throwable e, int maxLen) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        String message = writer.toString();
        if (message.length() > maxLen) {
            // The cut can fall mid-line, leaving the last trace line partial.
            message = message.substring(0, maxLen);
        }
        return message;
    }

    /**
     * 按固定批次大小拆分参数行，保持原顺序
     */
    public static List<List<Object[]>> getSplitList(List<Object[]> list) {
        List<List<Object[]>> splitList = new ArrayList<>(list.size() / SPLIT_SIZE + 1);
        for (int i = 0; i < list.size(); i += SPLIT_SIZE) {
            // Each batch is copied out of subList, so it stays valid if the source list changes
            // later; e.g. 2500 rows give batches of 1000, 1000 and 500.
            splitList.add(new ArrayList<>(list.subList(i, Math.min(i + SPLIT_SIZE, list.size()))));
        }
        return splitList;
    }

    /**
     * 按固定批次大小拆分id集合
     */
    public static List<Set<Long>> getSplitList(Set<Long> set) {
        return splitSet(set);
    }

    /**
     * 按固定批次大小拆分数据包集合
     */
    public static List<Set<DynamicObject>> getSplitDynList(Set<DynamicObject> set) {
        return splitSet(set);
    }

    private static <T> List<Set<T>> splitSet(Set<T> set) {
        List<Set<T>> splitList = new ArrayList<>(set.size() / SPLIT_SIZE + 1);
        Set<T> batch = null;
        for (T item : set) {
            // A new batch starts once the current one holds SPLIT_SIZE items; an empty set gives
            // an empty list. Each batch is a HashSet, so order within a batch is not kept.
            if (batch == null || batch.size() == SPLIT_SIZE) {
                batch = new HashSet<>(SPLIT_SIZE);
                splitList.add(batch);
            }
            batch.add(item);
        }
        return splitList;
    }
}
