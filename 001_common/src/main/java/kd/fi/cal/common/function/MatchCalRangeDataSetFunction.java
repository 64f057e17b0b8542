/*
 * Maps each row of an algo dataset to a row of the same layout, filling in the accounting range id
 * and the accounting dimension id for the given cost account. Each non-empty range of the account
 * is tried in turn; the first that finds a valid entry for the row supplies the range id, and
 * otherwise the account's empty range is used. The dimension id comes from getSpCaldimension when
 * the material and material group fields exist and it returns a value, and otherwise from the
 * chosen range's own dimension id.
 */
package kd.fi.cal.common.function;

import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.fi.cal.common.model.CalRange;
import kd.fi.cal.common.model.CostAccount;

public class MatchCalRangeDataSetFunction extends MapFunction {
    private CostAccount costAccount;
    RowMeta rowMeta;
    private String calrangeField;
    private String caldimensionField;
    private String materialGroupNum;
    private String materialId;
    /**
     * 在构造函数中初始化CostAccount
     */
    public MatchCalRangeDataSetFunction(RowMeta rowMeta,
                                        Long costAccountId,
                                        String[] calGroupFields) {
        // calGroupFields must hold at least four names, in this order: range field, dimension
        // field, material group number field and material id field.
        this.rowMeta = rowMeta;
        this.costAccount = new CostAccount(costAccountId);
        this.calrangeField = calGroupFields[0];
        this.caldimensionField = calGroupFields[1];
        this.materialGroupNum = calGroupFields[2];
        this.materialId = calGroupFields[3];
    }

    @Override
    public Object[] map(Row row) {
        // 按原始rowMeta构造新行，核算范围、核算维度字段按匹配结果填写
        Object[] newRow = new Object[rowMeta.getFieldCount()];

        for (int i = 0; i < newRow.length; i++) {
            int calrange_index = rowMeta.getFieldIndex(calrangeField);
            int caldimension_index = rowMeta.getFieldIndex(caldimensionField);
            int material_index = rowMeta.getFieldIndex(this.materialId);
        	if( ! (i==calrange_index) || !(i==caldimension_index)) {
                newRow[i] = row.get(i);
            }

            // 如果匹配上了非空核算范围
            boolean matchNotEmpty = false;
            // 记录匹配上的核算范围
            CalRange target = null;
            for (CalRange calrange : costAccount.getNotEmptyCalRange()) {
                // A null entry means this range does not apply to the row; the first range that
                // does apply sets matchNotEmpty, writes its range id and stops the search through
                // break.
                CalRange.CalRangeEntry rangeEntry = calrange.getValidCalRangeEntry(row, rowMeta);
                if (rangeEntry == null) {
                    continue;
                }
                matchNotEmpty = true;
                // 核算范围
                int calrangeid_index = rowMeta.getFieldIndex(calrangeField);
                if (calrangeid_index != -1) {
                    newRow[calrangeid_index] = rangeEntry.getRangeId();
                    target = calrange;
                }
                break;
            }

            // 如果匹配上的是空核算范围
            if (!matchNotEmpty) {
                // Used whenever no non-empty range matched this row.
                CalRange emptyCalRange = costAccount.getEmptyCalRange();
                int calrangeid_index = rowMeta.getFieldIndex(calrangeField);
                if (calrangeid_index != -1) {
                    newRow[calrangeid_index] = emptyCalRange.getRangeId();
                    target = emptyCalRange;
                }
            }

            if (target != null) {
                int mal_group_longnumber_index = rowMeta.getFieldIndex(materialGroupNum);
                // 核算维度ids
                if (caldimension_index != -1) {
                    String spCaldimension = null;
                    // A special dimension lookup is tried only when both the material field and
                    // the material group field exist. The material value must be non-null here,
                    // since toString is called on it.
                    if(material_index != -1 && mal_group_longnumber_index != -1){
                        Long materialId = row.getLong(material_index);
                        String mGroupNum = row.getString(mal_group_longnumber_index);
                        spCaldimension = costAccount.getSpCaldimension(target.getRangeId().toString(),
                                materialId.toString(), mGroupNum);
                    }

                    if(spCaldimension == null){
                        Long calDimensionID = target.getCalDimensionID();
                        newRow[caldimension_index] = calDimensionID;

                    } else {
                        // Only the part before the first "@" is used, parsed as a Long; for
                        // example "1001@x" writes 1001.
                        String[] spArr = spCaldimension.split("@");
                        Long calDimensionID = Long.valueOf(spArr[0]);
                        newRow[caldimension_index] = calDimensionID;
                    }
                }
            }

        }

        return newRow;
    }

    @Override
    public RowMeta getResultRowMeta() {
    	// The mapped row keeps the input layout, so the input meta is returned unchanged.
    	return this.rowMeta;
    }

}
