/*
 * Assigns each input row to a costing range and a costing dimension of one cost account and
 * rewrites the row in place. flatMap first tries the account's non-empty ranges. Failing those, it
 * falls back to the account's empty range. It then resets the flow dimension fields the chosen
 * range does not divide by. Next it picks the dimension id, either a special one for the material
 * and its group or the range's default, and clears the lot-style fields that dimension does not
 * keep. getDeFaultValue supplies the reset values, and every input row is collected once.
 */
package kd.fi.cal.common.function;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.BooleanType;
import kd.bos.algo.datatype.IntegerType;
import kd.bos.algo.datatype.LongType;
import kd.bos.algo.datatype.StringType;
import kd.bos.algox.Collector;
import kd.bos.algox.FlatMapFunction;
import kd.bos.algox.RowX;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.model.CalRange;
import kd.fi.cal.common.model.CalRange.CalRangeEntry;
import kd.fi.cal.common.model.CostAccount;

public class MatchCalRangeDataXFunction extends FlatMapFunction {
    private CostAccount costAccount;
    /**
     * Used to locate every field by name; rows are changed in place, so this same schema is what
     * getResultRowMeta reports for the output.
     */
    RowMeta rowMeta;
    private String calrangeField;
    private String caldimensionField;

    private String materialGroupNum;
    private String materialId;


    /**
     * The six flow dimension fields a range can divide by; any not used by the chosen range is
     * reset to its default.
     */
    private String[] calrange_field= new String[]{"warehouse","location","owner","storageorgunit","invstatus","invtype"};
    /**
     * calGroupFields order is range id field, dimension id field, material group number field,
     * material id field; fewer than four elements throws ArrayIndexOutOfBoundsException.
     */
    public MatchCalRangeDataXFunction(RowMeta rowMeta, Long costAccountId, String[] calGroupFields) {
        this.rowMeta = rowMeta;
        this.costAccount = new CostAccount(costAccountId);

        this.calrangeField = calGroupFields[0];
        this.caldimensionField = calGroupFields[1];
        this.materialGroupNum = calGroupFields[2];
        this.materialId = calGroupFields[3];

    }

    @Override
    public void flatMap(RowX rowX, Collector collector) {
        boolean matchNotEmpty = false;
        CalRange target = null;
        // Ranges are tried in the order getNotEmptyCalRange returns them, and the break below
        // stops at the first one with a valid entry, so later ranges never apply to this row.
        for (CalRange calrange : costAccount.getNotEmptyCalRange()) {
            CalRangeEntry rangeEntry = calrange.getValidCalRangeEntry(rowX,rowMeta);
            // 如果没有命中当前规则
            if(Objects.isNull(rangeEntry)) {
                continue;
            }else{
                matchNotEmpty  = true;
            }
            // 1、核算范围
            int calrangeid_index = rowMeta.getFieldIndex(calrangeField);
            // target is set only when the range id field exists, so without it the dimension step
            // below is skipped as well.
            if (calrangeid_index != -1){
                rowX.set(calrangeid_index, rangeEntry.getRangeId());
                target = calrange;
            }
            // 分同一核算范围明细行不包含核算范围流水基础维度字段设置为默认值
            List<CalRangeEntry> entrys = calrange.getEntrys();
            Map<String, Long> fieldValue = rangeEntry.getFieldValue();
            Set<String> cal_fields = fieldValue.keySet();
            // For example, entry keys {warehouse} give diff {location, owner, storageorgunit,
            // invstatus, invtype}, and then ownertype is added because owner is in it.
            Set<String> diff = Stream.of(calrange_field).collect(Collectors.toSet());
            diff.removeAll(cal_fields);
            // ownertype is reset together with owner whenever owner is not a dividing field of the
            // entry.
            if(diff.contains("owner")){
                diff.add("ownertype");
            }
            // With several entries the entry's own fields are reset too, so together with diff all
            // six flow fields end at their defaults.
            if(entrys.size() > 1){
                for (String cal_field : cal_fields) {
                    rowX.set(rowMeta.getFieldIndex(cal_field),getDeFaultValue(rowMeta,cal_field));
                }
            }
            // With a single entry the entry's fields keep their values; only a field literally
            // named calrangeid is reset.
            if(entrys.size()==1){
                if(rowMeta.getFieldIndex("calrangeid") != -1){
                    rowX.set(rowMeta.getFieldIndex("calrangeid"),getDeFaultValue(rowMeta,"calrangeid"));
                }
            }
            // 存在多个明细行，核算范围流水基础维度字段为空时，一定是缺省值仓库为空、货主为空、库存状态为空
            for(String s : diff){
                // Unlike the calrangeid step, no -1 check is made here, so each name in diff is
                // looked up directly in rowMeta.
                rowX.set(rowMeta.getFieldIndex(s),getDeFaultValue(rowMeta,s));
            }


            break;
        }

        // 没有命中数据
        if(!matchNotEmpty){
            // Reached only when no non-empty range matched; the row then takes the account's empty
            // range, if it has one and the range id field exists.
            CalRange emptyCalRange =  costAccount.getEmptyCalRange();
            int calrangeid_index = rowMeta.getFieldIndex(calrangeField);
            if (calrangeid_index != -1 && emptyCalRange != null){
                rowX.set(calrangeid_index, emptyCalRange.getRangeId());
                target = emptyCalRange;
                // 存在多个明细行，核算范围明细行维度字段为空时，全都是核算范围流水字段也就是流水维度字段
                String[] dividebasis = emptyCalRange.getDividebasis();
                Set<String> diff = Stream.of(calrange_field).collect(Collectors.toSet());
                // With null dividebasis, diff keeps all six fields and ownertype is not added.
                if (dividebasis != null){
                    // Each element may itself be a comma list, so {"warehouse,owner", ""} yields
                    // {warehouse, owner}, and the blank parts are dropped.
                    Set<String> cal_fields = Stream.of(dividebasis).map(s->s.split(",")).flatMap(Arrays::stream).filter(s->!StringUtils.isEmpty(s)).collect(Collectors.toSet());
                    diff.removeAll(cal_fields);
                    if(diff.contains("owner")){
                        diff.add("ownertype");
                    }
                }
                for(String s : diff){
                    rowX.set(rowMeta.getFieldIndex(s),getDeFaultValue(rowMeta,s));
                }
                if(rowMeta.getFieldIndex("calrangeid") != -1){
                    rowX.set(rowMeta.getFieldIndex("calrangeid"),getDeFaultValue(rowMeta,"calrangeid"));
                }
            }
        }
        // 处理核算维度

        if(target != null) {

            int caldimension_index = rowMeta.getFieldIndex(caldimensionField);
            int mal_group_longnumber_index = rowMeta.getFieldIndex(materialGroupNum);
            int material_index = rowMeta.getFieldIndex(materialId);
            if (caldimension_index != -1) {
                String spCaldimension = null;
                // The special dimension lookup needs both material fields; it is keyed by the
                // range id, material id and group number as strings.
                if(material_index != -1 && mal_group_longnumber_index != -1) {
                    Long materialId = rowX.getLong(material_index);
                    String mGroupNum = rowX.getString(mal_group_longnumber_index);
                    spCaldimension =  costAccount.getSpCaldimension(target.getRangeId().toString(),materialId.toString(),mGroupNum);
                }
               // No special dimension, so the range's own dimension id and its field list decide
               // which lot-style fields survive.
               if(spCaldimension == null){
                   Long calDimensionID = target.getCalDimensionID();
                   rowX.set(caldimension_index, calDimensionID);

                   String caldimension = target.getCaldimension();
                   // 存在多个明细行，核算维度明细行维度字段为空时，一定是空的，只存在一行维度实际为核算范围的所有维度
                   // 比如 lot,assist,project,tracknumber,configuredcode;
                   Set<String> containsField = new HashSet<>();
                   // An empty dimension list keeps none of the five lot-style fields, so all
                   // present ones are cleared.
                   if (StringUtils.isEmpty(caldimension)) {
                       clearField(rowX,containsField,true);

                   } else {
                       // For example, "lot,project" keeps lot and project and clears assist,
                       // tracknumber and configuredcode.
                       for (  String s : caldimension.split(",")) {
                           if(!StringUtils.isEmpty(s)) {
                               containsField.add(s);
                           }
                       }
                       clearField(rowX,containsField,false);
                   }
               }else{
                   // The value is the dimension id, '@' and the comma list of its dimensions. For
                   // example, "123@lot,project" sets id 123 and keeps lot and project. The id part
                   // also lands in containsField but matches no field name. A non-numeric first
                   // part makes Long.valueOf throw NumberFormatException.
                   String[] spArr = spCaldimension.split("[@,]");
                   Long calDimensionID = Long.valueOf(spArr[0]);
                   rowX.set(caldimension_index, calDimensionID);
                   Set<String> containsField = new HashSet<>();
                   for (  String s : spArr) {
                       if(!StringUtils.isEmpty(s)) {
                           containsField.add(s);
                       }
                   }
                   clearField(rowX,containsField,false);

               }
            }
        }
        // Every row is emitted; a row that matched no range and had no empty range leaves the
        // dimension fields as they came in.
        collector.collect(rowX);

    }

    /**
     * For each of lot, assist, project, tracknumber and configuredcode present in rowMeta, writes
     * the default when all is true or the name is not in containsFields.
     */
    private void clearField(RowX rowX, Set<String> containsFields,boolean all) {
        if(rowMeta.getFieldIndex("lot") != -1 && (all || !containsFields.contains("lot")) ){
            rowX.set(rowMeta.getFieldIndex("lot"), getDeFaultValue(rowMeta,"lot"));
        }
        if(rowMeta.getFieldIndex("assist") != -1 && (all || !containsFields.contains("assist")) ){
            rowX.set(rowMeta.getFieldIndex("assist"), getDeFaultValue(rowMeta,"assist"));
        }
        if(rowMeta.getFieldIndex("project") != -1 && (all || !containsFields.contains("project")) ){
            rowX.set(rowMeta.getFieldIndex("project"), getDeFaultValue(rowMeta,"project"));
        }
        if(rowMeta.getFieldIndex("tracknumber") != -1 && (all || !containsFields.contains("tracknumber")) ){
            rowX.set(rowMeta.getFieldIndex("tracknumber"), getDeFaultValue(rowMeta,"tracknumber"));
        }
        if(rowMeta.getFieldIndex("configuredcode") != -1 && (all || !containsFields.contains("configuredcode")) ){
            rowX.set(rowMeta.getFieldIndex("configuredcode"), getDeFaultValue(rowMeta,"configuredcode"));
        }
    }

    /**
     * Returns 0L, "", 0, BigDecimal.ZERO or Boolean.TRUE by the field's data type, and null for
     * any other type.
     */
    private Object getDeFaultValue(RowMeta resultRowMeta,String field){
        DataType dataType = resultRowMeta.getField(field).getDataType();
        Object  defaultValue = null;
        if (dataType instanceof LongType) {
            defaultValue = 0L;
        } else if (dataType instanceof StringType) {
            defaultValue = "";
        } else if (dataType instanceof IntegerType) {
            defaultValue = 0;
        } else if (dataType instanceof BigDecimalType) {
            defaultValue=  BigDecimal.ZERO ;
        } else if (dataType instanceof BooleanType) {
            defaultValue=  Boolean.TRUE;
        }
        return defaultValue;
    }
    /**
     * Same object the constructor received, since flatMap only overwrites values and adds no
     * fields.
     */
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
