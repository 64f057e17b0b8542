package kd.fi.cal.common.helper;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 供应链（库存）数据库参数，表 t_im_invdbparam（库 scm），如 INV0005 财务业务一体化
 */
public class ScmParamsHelper {

    private static final String SELECT_SQL = "select fvalue from t_im_invdbparam where fkey = ?";

    /**
     * True only when the parameter's value is "true", in any case. A missing parameter gives false.
     */
    public static boolean isEnable(String paramKey) {
        String value = DB.query(DBRoute.of("scm"), SELECT_SQL, new Object[]{paramKey}, rs -> {
            if (rs.next()) {
                return rs.getString(1);
            }
            return null;
        });
        return value != null && Boolean.parseBoolean(value.trim());
    }
}
