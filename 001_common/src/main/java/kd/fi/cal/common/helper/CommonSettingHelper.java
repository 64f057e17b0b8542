package kd.fi.cal.common.helper;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 成本核算公共设置（cal_commonsetting，单条记录）：业务对象与单据类型的多选基础资料（purbiztype、
 * ominbiztype、calinbilltypes、caloutbilltypes），暂估分配标准 estimatestandard（多选，",a,b,"），
 * 默认核算维度 caldimension，扩展匹配字段 exfields（逗号分隔的字段标识）
 */
public class CommonSettingHelper {

    private static final String SETTING_ENTITY = "cal_commonsetting";

    /**
     * The common setting record, or null when none is set up.
     */
    public static DynamicObject getSettingObj() {
        return BusinessDataServiceHelper.loadSingleFromCache(SETTING_ENTITY, new QFilter[0]);
    }

    /**
     * Entity numbers of the business objects chosen in the multi-select field bizTypeKey, e.g.
     * "purbiztype". The set is a new one that the caller may change.
     */
    public static Set<String> getBizEntityNumbers(String bizTypeKey) {
        Set<String> entityNumbers = new HashSet<>(16);
        DynamicObject setting = getSettingObj();
        if (setting == null) {
            return entityNumbers;
        }
        for (DynamicObject bizType : setting.getDynamicObjectCollection(bizTypeKey)) {
            DynamicObject bizObject = bizType.getDynamicObject("fbasedataid");
            if (bizObject != null) {
                entityNumbers.add(String.valueOf(bizObject.getPkValue()));
            }
        }
        return entityNumbers;
    }

    /**
     * 暂估分配标准，为费用明细的字段标识
     */
    public static String[] getEstimatestandards() {
        return splitFields(getSettingString("estimatestandard")).toArray(new String[0]);
    }

    /**
     * The comma list of dimension fields of the default calculation dimension, or "" when none is set.
     */
    public static String getCalDimensionStr() {
        DynamicObject setting = getSettingObj();
        DynamicObject calDimension = setting == null ? null : setting.getDynamicObject("caldimension");
        if (calDimension == null || calDimension.getString("caldimension") == null) {
            return "";
        }
        return calDimension.getString("caldimension");
    }

    /**
     * The extension match fields. The set is a new one that the caller may change.
     */
    public static Set<String> getExFieldSet() {
        return splitFields(getSettingString("exfields"));
    }

    /**
     * Copies each of the fields from sourceRow to targetRow where both entity types define it.
     */
    public static void setExFieldValue(Set<String> exFields, MainEntityType targetType, MainEntityType sourceType,
                                       DynamicObject targetRow, DynamicObject sourceRow) {
        Map<String, ?> targetFields = targetType.getAllFields();
        Map<String, ?> sourceFields = sourceType.getAllFields();
        for (String field : exFields) {
            if (targetFields.containsKey(field) && sourceFields.containsKey(field)) {
                targetRow.set(field, sourceRow.get(field));
            }
        }
    }

    private static String getSettingString(String field) {
        DynamicObject setting = getSettingObj();
        return setting == null ? null : setting.getString(field);
    }

    private static Set<String> splitFields(String fields) {
        Set<String> fieldSet = new LinkedHashSet<>(16);
        if (fields == null) {
            return fieldSet;
        }
        for (String field : fields.split(",")) {
            if (!field.trim().isEmpty()) {
                fieldSet.add(field.trim());
            }
        }
        return fieldSet;
    }
}
