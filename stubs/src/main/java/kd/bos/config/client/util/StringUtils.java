// Stand-in for the platform class kd.bos.config.client.util.StringUtils: string checks.
package kd.bos.config.client.util;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
