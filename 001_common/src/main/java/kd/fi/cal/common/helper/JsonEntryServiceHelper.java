/*
 * Queries an entity whose select list names fields of a sub-entry stored as a JSON column, and
 * returns rows in which those sub-entry fields are separate typed columns. queryDataSetX splits
 * the select list into plain fields and sub-entry fields. It queries the plain fields plus the
 * sub-entry's "_json" column, and id when it is absent. It builds a result layout of the plain
 * columns plus one typed column per sub-entry field, and hands the rows to a reduce-group function
 * in the given AlgoX session. queryJsonSubEntryDataSet creates its own session, runs that
 * pipeline, commits it with a one-hour limit, then reads the output back and sorts it.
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

public class JsonEntryServiceHelper {

    private static final Log logger = LogFactory.getLog(JsonEntryServiceHelper.class);

    /**
     * Suffix appended to the sub-entry path to name the column holding that sub-entry's JSON; for
     * example, sub-entry "sub" is read from column "sub_json".
     */
    private static final String SUBENTRYJSON_FLAG = "_json";

    /**
     * Returns null when the sub-entry path or the select list is empty. Otherwise it returns a
     * DataSetX in the caller's session that has not been committed yet, so the caller must attach
     * an output and commit the session.
     */
    public static DataSetX queryDataSetX(String algoKey, JobSession session, String entityName,
                                       String selectFields, String jsonSubEntry, QFilter[] filters, String orderBys) {
        if (StringUtils.isEmpty(jsonSubEntry)) {
            return null;
        }

        if (StringUtils.isEmpty(selectFields)) {
            return null;
        }
        // Maps each sub-entry field's output name (its alias, or the field itself) to its selected
        // path. LinkedHashMap keeps select-list order, which is the order addJsonSubEntryFields
        // appends their columns.
        Map<String, String> subEntryFields = new LinkedHashMap<>(16);
        String[] ss = selectFields.split(",");
        StringBuilder newSelectSb = new StringBuilder();
        boolean isContainIdField=false;
        for (int i = 0; i < ss.length; i++) {
            String field = ss[i].trim();
            String asField = field;
            // Only a single-space " as " in these four letter cases marks an alias. For example,
            // "qty As q" gives field "qty" and asField "Q": the whole text is upper-cased before
            // splitting on " AS ", so the alias comes out upper-cased.
            if (field.contains(" as ") || field.contains(" As ")
                    || field.contains(" aS ") || field.contains(" AS ")) {
                asField = field.toUpperCase();
                asField = asField.split(" AS ")[1];
                field = field.split(" ")[0];
            }
            // A field goes to the sub-entry map when its path contains the sub-entry name
            // anywhere, not only as a prefix. All other fields are written back into the new
            // select list with their alias.
            if (field.contains(jsonSubEntry)) {
                subEntryFields.put(asField, field);
            } else {
                // Records that id is already selected, so it is not added a second time below.
                if(field.equals("id")){
                    isContainIdField=true;
                }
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
        // The JSON column is always queried, so the select list is never empty after this step.
        newSelectSb.append(newSelectSb.length() > 0 ? "," : "").append(jsonFieldName);
        String newSelect = newSelectSb.toString();

        // Makes sure every queried row carries the entity id column.
        if(!isContainIdField){
            newSelect = "id,"+newSelect;
        }

        DataSet srcDataSet = QueryServiceHelper.queryDataSet(algoKey, entityName, newSelect, filters, null);

        IDataEntityType dt = EntityMetadataCache.getDataEntityType(entityName);
        List<Field> resultFieldsList = new ArrayList<>(16);
        // The result layout starts with every queried column except the JSON one, in query order,
        // including id when it was prepended.
        for(Field field:srcDataSet.getRowMeta().getFields()){
            if(field.getName().equals(jsonFieldName)){
                continue;
            }
            resultFieldsList.add(field);
        }

        // Walks the dotted path to find the sub-entry's item type. When that is null, no sub-entry
        // columns are added to the layout.
        IDataEntityType jsonEntryType = getJsonEntryEntityProperty(dt, jsonSubEntry);

        if(jsonEntryType!=null){
            addJsonSubEntryFields(jsonSubEntry, subEntryFields, resultFieldsList, jsonEntryType);
        }

        DataSetX srcDataSetX = session.fromInput(new DataSetInput(srcDataSet));

        RowMeta resultRowMeta = new RowMeta(resultFieldsList.toArray(new Field[0]));

        // The reduce-group function receives the sub-entry name, the result layout, the
        // alias-to-path map and the JSON column name. Its output is the DataSetX returned to the
        // caller.
        srcDataSetX = srcDataSetX.reduceGroup(new JsonEntryFillFunction(jsonSubEntry, resultRowMeta, subEntryFields,
                jsonFieldName));

        return srcDataSetX;
    }

    /**
     * When the sub-entry path is empty, this is a plain query with ordering. When the select list
     * is empty, it returns null.
     */
    public static DataSet queryJsonSubEntryDataSet(String algoKey, String entityName,
                                                   String selectFields, String jsonSubEntry, QFilter[] filters, String orderBys) {
        if (StringUtils.isEmpty(jsonSubEntry)) {
            return QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, filters, orderBys);
        }

        if (StringUtils.isEmpty(selectFields)) {
            return null;
        }

        String jsonFieldName = "entryentity." + jsonSubEntry + SUBENTRYJSON_FLAG;
        // The session belongs to this call only and is named from algoKey plus "jsonQuery".
        JobSession session = AlgoX.createSession(algoKey + "jsonQuery");

        DataSetX srcDataSetX = queryDataSetX(algoKey, session, entityName,
                selectFields, jsonSubEntry, filters, orderBys);

        String[] resulFields = srcDataSetX.getRowMeta().getFieldNames();

        // The output id is captured before commit so the committed result can be read back from
        // the session afterwards.
        DataSetOutput resultSetOutput = new DataSetOutput(srcDataSetX.getRowMeta());
        String resultId = resultSetOutput.getId();
        srcDataSetX.output(resultSetOutput);

        long start = System.currentTimeMillis();
        logger.info("JsonEntryTransfer:start:{}", start);

        // Runs the whole pipeline and waits at most one hour; the two log lines measure this call.
        session.commit(1, TimeUnit.HOURS);
        logger.info("JsonEntryTransfer:end:{}", System.currentTimeMillis() - start);
        // Selecting the captured field names keeps the read-back columns in the pipeline's order.
        DataSet resultDataSet = session.readDataSet(resultId).select(resulFields);
        // Ordering is applied after the job, on the read-back DataSet. Each comma-separated item
        // becomes one order-by term.
        if (orderBys != null && StringUtils.isNotEmpty(orderBys.trim())) {
            resultDataSet = resultDataSet.orderBy(orderBys.split(","));
        }
        return resultDataSet;
    }

    /**
     * Each sub-entry column is typed from the property of its selected field, with the
     * "jsonSubEntry." prefix removed. Base data and DynamicObject references become Long ids. A property type not listed
     * here adds no column.
     */
    private static void addJsonSubEntryFields(String jsonSubEntry, Map<String, String> subEntryFields,
                                              List<Field> resultFieldsList, IDataEntityType jsonEntryType  ) {
        DataEntityPropertyCollection jsonEntryFields = jsonEntryType.getProperties();
        int index = 0;
        for (String subEntryField : subEntryFields.keySet()) {
            // Turns the selected path into a property name on the item type. For example,
            // "sub.qty" with sub-entry "sub" becomes "qty". replace removes every occurrence of
            // the prefix, not only the leading one.
            String field = subEntryFields.get(subEntryField).replace(jsonSubEntry + ".", "");
            IDataEntityProperty dp = (IDataEntityProperty) jsonEntryFields.get(field);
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
     * Follows the dotted sub-entry path from the entity type. Each segment that is a collection
     * property steps into its item type, and the type reached after the last segment is returned.
     * A segment that is not a collection leaves the type unchanged, so "entryentity.sub" yields
     * the item type of sub inside entryentity.
     */
    private static IDataEntityType getJsonEntryEntityProperty(IDataEntityType dt,
                                                              String jsonSubEntry) {
        String[] ss = jsonSubEntry.split("\\.");
        IDataEntityType tmpDt = dt;
        for (int i = 0; i < ss.length; i++) {
            IDataEntityProperty dp = (IDataEntityProperty) tmpDt.getProperties().get(ss[i]);
            if (dp instanceof ICollectionProperty) {
                ICollectionProperty dcp = (ICollectionProperty) dp;
                tmpDt = dcp.getItemType();
            }
            if (i == ss.length - 1) {
                return tmpDt;
            }
        }
        return null;
    }
}
