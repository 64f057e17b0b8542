// Stand-in for the platform class kd.bos.dataentity.resource.ResManager: returns the given text, formatted with its arguments.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resId, String projectKey, Object... args) {
        return args == null || args.length == 0 || text == null ? text : String.format(text, args);
    }
}
