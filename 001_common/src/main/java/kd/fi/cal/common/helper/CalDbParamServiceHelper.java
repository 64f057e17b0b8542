package kd.fi.cal.common.helper;

import kd.bos.db.DB;
import kd.fi.cal.common.util.CommonUtils;

/**
 * 读取核算数据库参数（表 t_cal_dbparam，键 fkey，值 fvalue）。每次调用都读库，不缓存。
 */
public class CalDbParamServiceHelper {

    private static final String SELECT_SQL = "select fvalue from t_cal_dbparam where fkey = ?";

    /**
     * Only the value "true", in any case, gives true. A missing parameter gives false.
     */
    public static boolean getBoolean(String key) {
        String value = getString(key, null);
        return value != null && Boolean.parseBoolean(value.trim());
    }

    /**
     * Null when the parameter is missing or blank.
     */
    public static Integer getInteger(String key) {
        String value = getString(key, null);
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        return Integer.valueOf(value.trim());
    }

    /**
     * The stored value, or defaultValue when the parameter is missing.
     */
    public static String getString(String key, String defaultValue) {
        String value = DB.query(CommonUtils.getCalDBRouteKey(), SELECT_SQL, new Object[]{key}, rs -> {
            if (rs.next()) {
                return rs.getString(1);
            }
            return null;
        });
        return value == null ? defaultValue : value;
    }
}
