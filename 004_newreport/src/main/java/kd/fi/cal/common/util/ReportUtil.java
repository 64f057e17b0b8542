/*
 * Builds one OR-joined QFilter over the long numbers of the selected groups.
 */
package kd.fi.cal.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * 报表工具
 */
public class ReportUtil {

    /**
     * 所选分组的过滤条件，按长编码匹配。onlySelf为真只取所选分组本身，否则也取其下级分组（长编码以所选分组的长编码开头）。
     * 所选分组为多选基础资料的分录，fbasedataid为分组；没有所选分组时返回null。
     */
    public static QFilter getGroupFilter(DynamicObjectCollection selectedGroups, boolean onlySelf, String longNumberKey) {
        QFilter filter = null;
        for (DynamicObject selected : selectedGroups) {
            String longNumber = selected.getDynamicObject("fbasedataid").getString("longnumber");
            // For a group with long number 01.02 this gives longNumberKey = 01.02, or like 01.02%,
            // which also matches 01.02.03 and any other code that starts with 01.02.
            String cp = onlySelf ? "=" : "like";
            Object value = onlySelf ? longNumber : longNumber + "%";
            if (filter == null) {
                filter = new QFilter(longNumberKey, cp, value);
            } else {
                filter.or(longNumberKey, cp, value);
            }
        }
        return filter;
    }
}
