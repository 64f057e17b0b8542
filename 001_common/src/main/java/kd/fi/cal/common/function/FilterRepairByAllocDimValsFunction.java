/*
 * Filters an algo dataset so that only rows whose dimension key is in allocDimKeyCols are kept,
 * and keeps every row when that set is null or empty. The key is built from the dimension names in
 * allDims that are also in a fixed set of eight dimensions. Those names are sorted alphabetically
 * and the row's values for them are concatenated with no separator, then hashed by
 * CommonUtils.getSHA256Base64Str. Values in allocDimKeyCols must be built by the same rule to
 * match.
 */
package kd.fi.cal.common.function;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cal.common.util.CommonUtils;

/**
 * @description: 按维度值生成的键过滤，只保留键在allocDimKeyCols中的行；allocDimKeyCols为空时全部保留
 */
public class FilterRepairByAllocDimValsFunction extends FilterFunction {
    private static final Log logger = LogFactory.getLog(FilterRepairByAllocDimValsFunction.class);

    private RowMeta rowMeta;

    /**
     * Allowed keys; compared with the computed string by contains, so a null or empty set disables
     * filtering.
     */
    private Set<String> allocDimKeyCols;
    /**
     * Comma-separated dimension names to read from each row; names outside the fixed set are
     * ignored.
     */
    private String      allDims;
    private static final long serialVersionUID = 1L;

    public FilterRepairByAllocDimValsFunction(RowMeta rowMeta, Set<String> allocDimKeyCols, String allDims) {
        this.rowMeta = rowMeta;
        this.allocDimKeyCols = allocDimKeyCols;
        this.allDims = allDims;
    }

    /**
     * Only these dimension names can contribute to the key.
     */
    private static final Set<String> CAlSYS_DIFFALLOC_DIMS = new HashSet<String>(16) {

        private static final long serialVersionUID = 1L;

        {
            add("configuredcode");// 配置号
            add("assist");// 辅助属性
            add("tracknumber");// 跟踪号
            add("project");// 项目
            add("lot");// 批号
            add("costaccount");// 成本账簿
            add("material");// 物料
            add("calorg");// 核算组织

        }
    };


    /**
     * 获取KEY值列
     *
     * @param row 一行数据
     * @return 返回df字段的key唯一值
     */
    private String getValuesKeyCol(Row row) {

        // 根据字段分组
        StringBuilder costDomainStr = new StringBuilder();
        // 字段排序
        String[] dims = this.allDims.split(",");
        List<String> dimsKeys = Arrays.asList(dims);
        // Sorting makes the key independent of the order of names in allDims. For example
        // "material,lot,qty" sorts to [lot, material, qty], qty is skipped, and the key hashes the
        // lot value followed by the material value.
        Collections.sort(dimsKeys);
        for (String field : dimsKeys) {
            if (!CAlSYS_DIFFALLOC_DIMS.contains(field))
                continue;
            costDomainStr.append(getRowValue(row, field));
        }
        // SHA256后Base64编码生成键值
        return CommonUtils.getSHA256Base64Str(costDomainStr.toString());
    }

    @Override
    public boolean test(Row row) {
        String allocDimValsKeyCol = getValuesKeyCol(row);
        // Both log lines run at info level for every row tested.
        logger.info("FilterRepairByAllocDimValsFunction allocDimValsKeyCol=" + allocDimValsKeyCol);
        logger.info("FilterRepairByAllocDimValsFunction allocDimKeyCols=" + this.allocDimKeyCols);
        if (null != this.allocDimKeyCols && !this.allocDimKeyCols.isEmpty()) {
            return this.allocDimKeyCols.contains(allocDimValsKeyCol);
        }
        return Boolean.TRUE;
    }

    /**
     * 处理业务对象中字段为null值，替换为字段类型对应的默认值
     *
     * @param row   行对象
     * @param field 字段
     * @return 返回字段值，为null时返回该字段类型对应的默认值
     */
    protected Object getRowValue(Row row, String field) {
        // Only null values are replaced; non-null values pass through unchanged, so a null string
        // contributes a single space to the key.
        int index = rowMeta.getFieldIndex(field);
        Object value = row.get(index);
        if (value == null && rowMeta.getDataType(index).equals(DataType.BigDecimalType))
            value = BigDecimal.ZERO;
        if (value == null && rowMeta.getDataType(index).equals(DataType.StringType))
            value = " ";
        if (value == null && rowMeta.getDataType(index).equals(DataType.LongType))
            value = 0L;
        if (value == null && rowMeta.getDataType(index).equals(DataType.IntegerType))
            value = 0;
        if (value == null && rowMeta.getDataType(index).equals(DataType.BooleanType))
            value = false;
        return value;
    }

}
