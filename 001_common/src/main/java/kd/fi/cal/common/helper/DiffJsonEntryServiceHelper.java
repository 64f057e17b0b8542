/*
 * Turns a query whose select list mixes main-entity fields with fields of a sub-entry stored as
 * one JSON column into a flat dataset. queryDataSetX splits the select list and queries the main
 * fields plus the JSON column. It builds a row meta without that column but with one typed column
 * per sub-entry field, and passes groups of source rows to JsonEntryFillFunction in an AlgoX job.
 * queryJsonSubEntryDataSet owns the job session: it calls queryDataSetX, commits, reads the output
 * back and applies the ordering.
 */
package kd.fi.cal.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class DiffJsonEntryServiceHelper {

    private static final Log logger = LogFactory.getLog(DiffJsonEntryServiceHelper.class);

    /**
     * Suffix that names the database column holding the serialized sub-entry: a jsonSubEntry of
     * "entry" reads the column "entry_json".
     */
    private static final String SUBENTRYJSON_FLAG = "_json";

    /**
     * 解析json子单据体并转换为datasetx。<br>
     *
     * @param algoKey
     * @param session
     * @param entityName
     * @param selectFields
     * @param jsonSubEntry 注意，jsonSubEntry子单据体为数据库中存放子单据体json的字段，而且需要保护trim过避免空格等。
     * @param qFilters
     * @param orderBys
     * @return
     */
    public static DataSetX queryDataSetX(String algoKey, JobSession session, String entityName, String selectFields, String jsonSubEntry, QFilter[] qFilters, String orderBys) {
        if (StringUtils.isEmpty(jsonSubEntry)) {
            return null;
        }
        if (StringUtils.isEmpty(selectFields)) {
            return null;
        }
        // Keyed by output column name and valued by the field path as written. Insertion order
        // keeps the select order, which later decides the order of the added sub-entry columns.
        Map<String, String> subEntryFields = new LinkedHashMap<>(16);
        String[] ss = selectFields.split(",");
        StringBuilder newSelectSb = new StringBuilder();
        boolean isContainIdField = false;
        for (int i = 0; i < ss.length; i++) {
            String field = ss[i].trim();

            //解析别名
            String asField = field;
            // Only a single space before and after the keyword is recognised. The alias is cut
            // from the upper-cased text, so "entry.qty As q" gives the alias "Q" and the field
            // "entry.qty". A field without an alias keeps its own spelling as the key.
            if (field.contains(" as ") || field.contains(" As ") || field.contains(" aS ") || field.contains(" AS ")) {
                asField = field.toUpperCase();
                asField = asField.split(" AS ")[1];
                //再把原字段提取出来
                field = field.split(" ")[0];
            }
            // Routing is by substring, so any selected field whose text contains jsonSubEntry goes
            // to the sub-entry map and is left out of the database select.
            if (field.contains(jsonSubEntry)) {
                subEntryFields.put(asField, field);//列名为别名（大写），值为原字段
            } else {
                // Compared after the alias is removed, so "id as billid" also counts and stops a
                // second id from being prepended.
                if (field.equals("id")) { //判断select中是否包括主键id
                    isContainIdField = true;
                }
                // A comma is written only when a main-entity field is already in the select string.
                if (newSelectSb.length() > 0) {
                    newSelectSb.append(",");
                }
                newSelectSb.append(field);
                if (!asField.equals(field)) {
                    newSelectSb.append(" as ");
                    newSelectSb.append(asField);
                }
            }
        }
        String jsonFieldName = jsonSubEntry + SUBENTRYJSON_FLAG;
        newSelectSb.append(",");
        newSelectSb.append(jsonFieldName);//添加json字段，用以替换子单据体

        //当select中未添加主键字段时，自动添加到首位，用来区分不同主表
        String newSelect = newSelectSb.toString();
        // The id is needed to tell the main rows apart. With no main fields the builder holds only
        // ",entry_json", so the result is "id,entry_json"; with "billno" selected it is
        // "id,billno,entry_json".
        if (!isContainIdField) {
            if (!newSelect.startsWith(",")) {
                newSelect="id,"+newSelect;
            }else {
                newSelect="id"+newSelect;
            }
        }

        // orderBys is not passed to the database here; queryJsonSubEntryDataSet orders the final
        // dataset instead.
        DataSet srcDataSet = QueryServiceHelper.queryDataSet(algoKey, entityName, newSelect, qFilters, null);

        IDataEntityType dt = EntityMetadataCache.getDataEntityType(entityName);

        // The result keeps every queried column except the JSON one, including an id added above.
        List<Field> resultFieldsList = new ArrayList(16);
        //新datasetx中不需要jsonFieldName字段
        for (Field field : srcDataSet.getRowMeta().getFields()) {
            if (field.getName().equals(jsonFieldName)) {
                continue;
            }
            resultFieldsList.add(field);
        }

        // When the path cannot be resolved, no sub-entry columns are added, though the field map
        // is still handed to the fill function.
        IDataEntityType jsonEntryType = getJsonEntryEntityProperty(dt, jsonSubEntry);
        if (jsonEntryType != null) {
            //添加json子单据体包括的子字段
            addJsonSubEntryFields(jsonSubEntry, subEntryFields, resultFieldsList, jsonEntryType);
        }

        DataSetX srcDataSetX = session.fromInput(new DataSetInput(srcDataSet));
        RowMeta resultRowMeta = new RowMeta(resultFieldsList.toArray(new Field[]{}));

        // The fill function receives the row meta built above, so its output columns are the ones
        // listed in resultFieldsList.
        srcDataSetX = srcDataSetX.reduceGroup(new JsonEntryFillFunction(jsonSubEntry, resultRowMeta, subEntryFields, jsonFieldName));

        return srcDataSetX;
    }

    /**
     * An empty jsonSubEntry falls back to a plain query with the caller's ordering. An empty
     * select list returns null, so queryDataSetX below cannot return null.
     */
    public static DataSet queryJsonSubEntryDataSet(String algoKey, String entityName, String selectFields, String jsonSubEntry, QFilter[] qFilters, String orderBys) {
        if (StringUtils.isEmpty(jsonSubEntry)) {
            return QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, qFilters, orderBys);
        }
        if (StringUtils.isEmpty(selectFields)) {
            return null;
        }

        JobSession session = AlgoX.createSession(algoKey + "jsonQuery");

        //执行解析json字段
        DataSetX srcDataSetX = queryDataSetX(algoKey, session, entityName, selectFields, jsonSubEntry, qFilters, orderBys);

        String[] resulFields = srcDataSetX.getRowMeta().getFieldNames();


        DataSetOutput resultSetOutput = new DataSetOutput(srcDataSetX.getRowMeta());
        // The output id is the handle used after commit to read the job's result, and the field
        // names above select the same columns from it.
        String resultId = resultSetOutput.getId();
        //输出resultX
        srcDataSetX.output(resultSetOutput);

        // The job runs at commit, which waits up to one hour; the two log lines record its start
        // and elapsed milliseconds.
        long start = System.currentTimeMillis();
        logger.info("JsonEntryTransfer:start:{}", start);
        //提交
        session.commit(1, TimeUnit.HOURS);
        logger.info("JsonEntryTransfer:end:{}", System.currentTimeMillis() - start);
        DataSet resultDataSet = session.readDataSet(resultId).select(resulFields);
        // Sort keys are split on commas without trimming, so "billno,id" sorts by billno, then by
        // id.
        if (orderBys != null && StringUtils.isNotEmpty(orderBys.trim())) {
            resultDataSet = resultDataSet.orderBy(orderBys.split(","));
        }
        return resultDataSet;
    }

    /**
     * 将json子单据体的字段拆分为单独的列
     *
     * @param jsonSubEntry
     * @param subEntryFields
     * @param resultFieldsList
     * @param jsonEntryType
     */
    private static void addJsonSubEntryFields(String jsonSubEntry, Map<String, String> subEntryFields, List<Field> resultFieldsList, IDataEntityType jsonEntryType) {
        //根据字段类型动态设置datasetx字段
        DataEntityPropertyCollection jsonEntryFields = jsonEntryType.getProperties();
        for (String subEntryField : subEntryFields.keySet()) {
            // Strips the sub-entry prefix to get the property name in the entry type, e.g.
            // "entry.qty" becomes "qty".
            String field = subEntryFields.get(subEntryField).replace(jsonSubEntry + ".", "");
            IDataEntityProperty dp = (IDataEntityProperty) jsonEntryFields.get(field);
            // Column type follows the property's Java type. Base-data and DynamicObject references
            // become Long ids, and any other type adds no column, so such a field is absent from
            // the result row meta.
            Object type = dp.getPropertyType();
            if (type.equals(String.class)) {
                resultFieldsList.add(new Field(subEntryField, DataType.StringType));
            } else if (type.equals(BigDecimal.class)) {
                resultFieldsList.add(new Field(subEntryField, DataType.BigDecimalType));
            } else if (type.equals(Integer.class)) {
                resultFieldsList.add(new Field(subEntryField, DataType.IntegerType));
            } else if (type.equals(Long.class)) {
                resultFieldsList.add(new Field(subEntryField, DataType.LongType));
            } else if (type.equals(Double.class)) {
                resultFieldsList.add(new Field(subEntryField, DataType.DoubleType));
            } else if (type.equals(Date.class)) {
                resultFieldsList.add(new Field(subEntryField, DataType.DateType));
            } else if (type.equals(BasedataEntityType.class)) {
                resultFieldsList.add(new Field(subEntryField, DataType.LongType));
            } else if (type.equals(DynamicObject.class)) {
                resultFieldsList.add(new Field(subEntryField, DataType.LongType));
            }
        }
    }

    /**
     * 获取parent为null的子单体的EntityType
     *
     * @param dt
     * @param jsonSubEntry 有可能一层为EntryType,也有可能多层entryType主子关系
     * @return
     */
    private static IDataEntityType getJsonEntryEntityProperty(IDataEntityType dt, String jsonSubEntry) {
        // Walks the dotted path one level at a time: a collection property moves tmpDt to its item
        // type, and any other property leaves tmpDt unchanged. For "entryentity.subentryentity"
        // with both levels collections, the inner entry's item type is returned.
        String[] ss = jsonSubEntry.split("\\."); //存储分级列表
        IDataEntityType tmpDt = dt;
        for (int i = 0; i < ss.length; i++) {
            IDataEntityProperty dp = (IDataEntityProperty) tmpDt.getProperties().get(ss[i]);
            if (dp instanceof ICollectionProperty) {
                ICollectionProperty dcp = (ICollectionProperty) dp;
                tmpDt = dcp.getItemType();
            }
            // Whatever type has been reached at the last segment is returned; null comes back only
            // when the split yields no segments.
            if (i == ss.length - 1) {//表示clrProperty返回的到底层。
                return tmpDt;
            }
        }
        return null;
    }
}
