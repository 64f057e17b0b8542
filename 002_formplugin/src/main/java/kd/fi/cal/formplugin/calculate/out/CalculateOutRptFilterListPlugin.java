/*
 * Rewrites the report list's filters so that values a user types for the divide basis and the
 * calculation dimension can match stored values. Users type names or numbers joined by "+", while
 * stored values are record ids joined by "_". setFilter first calls setDivFields, which resets the
 * shared divFields array and may replace it from a divide-basis record picked by the filters. It
 * then hands each matching filter, top level or the first matching nested one, to
 * replaceDivCalDimIdFilter. That method groups the typed parts per field with
 * getDivFieldValuesMap, resolves them to ids through getDivNameOrNumberIdMap, and writes the new
 * value and operator back into the same QFilter object.
 */
package kd.fi.cal.formplugin.calculate.out;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.helper.WriteLogHelper;

public class CalculateOutRptFilterListPlugin extends AbstractListPlugin {
    private static final Log logger = LogFactory.getLog(CalculateOutRptFilterListPlugin.class);
    /**
     * Default divide basis fields. setDivFields restores them and may then replace them for the
     * current filters.
     */
    private String[] divFields = new String[]{"storageorgunit","warehouse"};

    /**
     * Fields whose parts make up a calculation dimension value, in the order the "+" separated
     * parts are matched; unlike divFields it is never reassigned.
     */
    private String[] caldimensionFields = new String[]{"configuredcode","project","tracknumber"};

    public CalculateOutRptFilterListPlugin() {
    }


    @Override
    public void setFilter(SetFilterEvent args) {
        // The filters are changed in place, so the rewritten objects are the ones the list query
        // uses.
        List<QFilter> qFilters = args.getQFilters();
        //设置默认字段字段
        setDivFields(qFilters);

        for (QFilter qFilter : qFilters){
            if ("dividebasisvalue".equals(qFilter.getProperty())) {
                replaceDivCalDimIdFilter(qFilter,"dividebasisvalue",divFields);
                // After an "is not null" rewrite of the divide basis value, the rest of this
                // filter is left untouched.
                if (qFilter.getCP().equalsIgnoreCase("is not null")){
                    continue;
                }
            }

            if ("caldimensionvalue".equals(qFilter.getProperty())) {
                replaceDivCalDimIdFilter(qFilter,"caldimensionvalue",caldimensionFields);
            }

            // Only the first nested filter on either property is rewritten; the break skips any
            // later ones in the same filter.
            List<QFilter.QFilterNest> nests=qFilter.getNests(true);
            for (QFilter.QFilterNest nest : nests){
                QFilter curFilter= nest.getFilter();
                if ("dividebasisvalue".equals(curFilter.getProperty())){
                    replaceDivCalDimIdFilter(curFilter,"dividebasisvalue",divFields);
                    break;
                }else  if ("caldimensionvalue".equals(curFilter.getProperty())){
                    replaceDivCalDimIdFilter(curFilter,"caldimensionvalue",caldimensionFields);
                    break;
                }

            }
        }
    }

    /**
     * 替换成核算维度
     * @param divValueFilter 过滤条件
     * @param filterFiledName 过滤字段
     * @param divFields 核算维度字段
     */
    private void replaceDivCalDimIdFilter( QFilter divValueFilter,String filterFiledName,String[] divFields) {
        if (divValueFilter == null){
            return;
        }
        Object value = divValueFilter.getValue();
        List<String> divValues=new ArrayList<>(16);
        Object firstValue = value;
        if (value instanceof List) {
            divValues = (List<String>) value;
            if (divValues.size() > 0) {
                firstValue = divValues.get(0);
            }
        }else if (value instanceof String) {
            divValues.add((String) value);
        }

        // Non-string values, such as null or an empty-value marker, carry no names to resolve. For
        // "is not null", rows holding "#" or a single space are also excluded. For an empty-value
        // comparison, rows equal to "#" are also accepted, so "#" counts as empty both ways.
        if (firstValue == null || !(firstValue instanceof String)) {
            if (divValueFilter.getCP().equalsIgnoreCase("is not null")){
                divValueFilter.and(filterFiledName, "!=", "#");
                divValueFilter.and(filterFiledName, "!=", " ");
            }else if (firstValue instanceof QEmptyValue){
                divValueFilter.or(filterFiledName,"=","#");
            }

            return;
        }
        //key:字段名，value，传入的值
        Map<String, Set<String>> divFieldValuesMap = getDivFieldValuesMap(divFields, divValues);

        //key:字段名，value,map;key,name或number,value,id
        Map<String, Map<String, String>> divFieldNameOrNumberIdMap = getDivNameOrNumberIdMap(divValueFilter, divFieldValuesMap);

        // Collects the rewritten values; for an exact comparison each value is added twice, bare
        // and with a trailing "_".
        List<String> dbDivValues = new ArrayList<>(16);

        boolean isLike = divValueFilter.getCP().toLowerCase().contains("like");
        for (String divValue : divValues) {// 前端填值 like:%h+2+ 3%_h+f+ k+7_h+%7+ -12+5
            if (StringUtils.isEmpty(divValue)) {
                continue;
            }

            // Under a like operator only a % at the very end or very start is stripped, so
            // "%Org1%" becomes "Org1"; a % in the middle stays as text.
            int index = divValue.lastIndexOf("%");
            int firstIndex = divValue.indexOf("%");
            boolean isLastLike = index == divValue.length() - 1;
            boolean isFirstLike = firstIndex == 0;

            if (isLike && isLastLike) {
                divValue = divValue.substring(0, index);
            }

            if (isLike && isFirstLike) {
                divValue = divValue.substring(1, divValue.length());
            }


            if (StringUtils.isEmpty(divValue)) {
                continue;
            }

            // Parts are separated by "+"; "Org1+WH1" gives two parts for the two default fields.
            String[] splitValues = divValue.split("\\+");

            // When the part count equals the field count each part is resolved by position;
            // otherwise the whole value is tried as one name or number.
            boolean equalSize = divFields.length == splitValues.length;


            for (int i = 0; i < divFields.length; i++) {
                String divField = divFields[i];
                Map<String, String> nameOrNumberIdMap = divFieldNameOrNumberIdMap.get(divField);

                // A field that is not a basedata reference, or for which nothing matched, leaves
                // its part as typed.
                if (nameOrNumberIdMap==null || nameOrNumberIdMap.isEmpty()){
                    continue;
                }

                if (equalSize) {
                    splitValues[i] = nameOrNumberIdMap.getOrDefault(splitValues[i], splitValues[i]);
                } else {//输入了一个值，存在like情况，且该值可能是名称或编码,数据长度不一样，则只取divvalue
                    // The whole value is looked up in every field's map; if several fields know
                    // it, the last field in divFields wins.
                    String fieldId = nameOrNumberIdMap.get(divValue);
                    if (fieldId != null) {
                        divValue = fieldId;
                    }
                }

            }

            // Example: with fields storageorgunit and warehouse, "Org1+WH1" whose ids resolve to
            // 101 and 202 becomes "101_202".
            if (equalSize) {

                divValue = String.join("_", splitValues);
            }

            dbDivValues.add(divValue);
            // For non-like comparisons the value plus "_" is kept too, so "101_202" yields both
            // "101_202" and "101_202_"; like patterns skip this.
            if (!isLike) {
                String divValue1 = divValue + "_";
                dbDivValues.add(divValue1);
            }
        }

        Object filterValue = dbDivValues;
        // One value stays scalar; two or more turn = into in and != or <> into not in. With "="
        // one typed non-empty value already yields two entries, so the operator becomes in. If
        // every value was empty, an empty list is set and the operator is unchanged.
        if (dbDivValues.size() == 1) {
            filterValue = dbDivValues.get(0);
        } else if (dbDivValues.size() > 1) {
            if (divValueFilter.getCP().equals("=")) {
                divValueFilter.__setCP("in");
            } else if (divValueFilter.getCP().equals("!=") || divValueFilter.getCP().equals("<>")) {
                divValueFilter.__setCP("not in");
            }
        }

        divValueFilter.__setValue(filterValue);

        //替换以%开头字符串
        String filterValue0=divValues.get(0);
        boolean isFilter0Like=filterValue0.startsWith("%")&&!filterValue0.endsWith("%");
        if (isLike && isFilter0Like ){
            divValueFilter.or(filterFiledName, "like", "%"+filterValue+"_");
        }

    }

    /**
     * 按字段查询基础资料，建立名称或编码与id的映射
     * */
    private Map<String, Map<String, String>> getDivNameOrNumberIdMap(QFilter divValueFilter, Map<String, Set<String>> divFieldValuesMap) {
        // Whether a field is base data is read from the properties of the cal_costrecord_subentity
        // entity, looked up by field key.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("cal_costrecord_subentity");
        //map最终结果
        Map<String, Map<String, String>> divFieldNameOrNumberIdMap = new HashMap<>(16);
        List<OrmInput> inputs = new ArrayList<>(16);//数据集
        // Shared row layout for every input; the fourth column carries the field key as a literal
        // so rows from different base entities can be told apart after merging.
        RowMeta rowMeta = new RowMeta(new Field[]{new Field("name", DataType.StringType),
                new Field("id", DataType.LongType), new Field("number", DataType.StringType),
                new Field("fieldKey", DataType.StringType)});

        //值集合
        for (Map.Entry<String, Set<String>> divFieldValuesEntry : divFieldValuesMap.entrySet()) {
            String fieldKey = divFieldValuesEntry.getKey();
            IDataEntityProperty property = entityType.findProperty(fieldKey);
            if (property instanceof BasedataProp) {
                BasedataProp baseProp = (BasedataProp) property;
                String baseEntityId = baseProp.getBaseEntityId();

                String numberProp = baseProp.getNumberProp();
                String nameProp = "name";
                // A one-element set is unwrapped so the operator copied from the user's filter,
                // such as = or like, gets a scalar; larger sets are passed as the collection.
                Object filterValueObj = divFieldValuesEntry.getValue();
                if (divFieldValuesEntry.getValue().size() == 1) {
                    filterValueObj = divFieldValuesEntry.getValue().iterator().next();
                }
                // The raw typed parts, % signs included, are used here, so a like filter searches
                // names and numbers with the same pattern.
                QFilter numberFilter = new QFilter(numberProp, divValueFilter.getCP(), filterValueObj);
                QFilter nameFilter = new QFilter(nameProp, divValueFilter.getCP(), filterValueObj);
                String selectFields = nameProp + "," + "id" + "," + numberProp + ",'" + fieldKey + "'" + " as fieldKey";
                // Two queries per field, one by number and one by name, so either form the user
                // typed can be resolved.
                OrmInput numberInput = new OrmInput(this.getClass().getName(), baseEntityId, selectFields, new QFilter[]{numberFilter}, rowMeta);
                inputs.add(numberInput);
                OrmInput nameInput = new OrmInput(this.getClass().getName(), baseEntityId, selectFields, new QFilter[]{nameFilter}, rowMeta);
                inputs.add(nameInput);
            }
        }

        // Fields that are not basedata add no inputs; with none, no query runs and an empty map is
        // returned.
        if (inputs.size() > 0) {
            try (DataSet dataSet = Algo.create(this.getClass().getName()).createDataSet(inputs.toArray(new Input[0]))) {
                for (Row row : dataSet) {
                    // Number and name both point to the same id; if one record's name equals
                    // another's number, the row read later overwrites the entry.
                    Map<String, String> nameOrNumberIdMap = divFieldNameOrNumberIdMap.computeIfAbsent(row.getString("fieldKey"), k -> new HashMap<>(16));
                    nameOrNumberIdMap.put(row.getString("number"), row.getString("id"));
                    nameOrNumberIdMap.put(row.getString("name"), row.getString("id"));
                }
            }
        }

        return divFieldNameOrNumberIdMap;
    }


    /**
     * 将前端值按字段分组，字段可能是核算维度中的某一个字段，每个字段可能存在多个值
     */
    private Map<String, Set<String>> getDivFieldValuesMap(String[] divFields, List<String> divValues) {
        Map<String, Set<String>> divFieldValuesMap = new HashMap<>(16);
        for (String divValue : divValues) {
            if (kd.bos.dataentity.utils.StringUtils.isEmpty(divValue)) {
                continue;
            }
            String[] splitValue = divValue.split("\\+");
            int length = Math.min(divFields.length, splitValue.length);
            //<1，不处理
            if (length < 1) {
                continue;
            }

            //等于1，长度不一致，单据上4字段，前端3个值<底层核算维度的名称或编码，直接查找
            if (length == 1) {
                for (int j = 0; j < divFields.length; j++) {
                    String divField = divFields[j];
                    Set<String> fieldValues = divFieldValuesMap.computeIfAbsent(divField, k -> new HashSet<>(16));
                    String fieldValue = splitValue.length == 1 ? splitValue[0] : splitValue[j];
                    fieldValues.add(fieldValue);
                }
                continue;
            }

            // Otherwise parts are assigned by position; parts beyond the field count are dropped,
            // and fields beyond the part count get nothing from this value.
            for (int j = 0; j < length; j++) {
                String divField = divFields[j];
                Set<String> fieldValues = divFieldValuesMap.computeIfAbsent(divField, k -> new HashSet<>(16));
                fieldValues.add(splitValue[j]);
            }
        }

        return divFieldValuesMap;
    }


    /**
     * 根据过滤条件中的划分依据获取核算维度字段
     * */
    private void setDivFields(List<QFilter> qFilters){
        // Reset on every call because the plugin instance keeps divFields between filter events;
        // without it, fields from an earlier filter would carry into the next.
        divFields = new String[]{"storageorgunit","warehouse"};
        try {
            QFilter divValueFilter=null;
            for (QFilter qFilter :qFilters) {
                String property=qFilter.getProperty();
                // The first filter on a subproperty of dividebasis is used. It is copied so the
                // user's filter is not altered, and the prefix is removed so it applies to the
                // cal_bd_dividebasis entity itself.
                if (property != null && property.contains("dividebasis.")){
                    divValueFilter=qFilter.copy();
                    divValueFilter.__setProperty(property.replace("dividebasis.",""));
                    break;
                }
            }
            if (divValueFilter == null){
                return;
            }
            DynamicObject divDyc= QueryServiceHelper.queryOne("cal_bd_dividebasis","dividebasis",divValueFilter.toArray());
            if (divDyc == null){
                return;
            }

            String divStr= divDyc.getString("dividebasis");
            // The stored divide basis is a comma-separated list of field keys, which then decides
            // how "+" parts are matched. If the value is null the split throws, and the catch
            // below keeps the defaults.
            divFields = divStr.split(",");
        }catch (Throwable e){
            logger.info("解析录入的划分依据基础资料错误，不影响功能");
            WriteLogHelper.writeErrorLog(logger,"CalculateOutRptFilterListPlugin-setDivFields",e);
        }
    }
}
