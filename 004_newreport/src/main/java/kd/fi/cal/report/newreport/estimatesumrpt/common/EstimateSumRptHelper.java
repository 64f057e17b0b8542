/*
 * Builds the ordered, duplicate-free grouping field lists for the estimate summary report, one
 * without the period column and one with it.
 */
package kd.fi.cal.report.newreport.estimatesumrpt.common;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 暂估汇总表汇总维度
 */
public class EstimateSumRptHelper {

    /**
     * 汇总维度（不含期间）：核算组织、成本账簿、物料及其编码、期间类型，合计行取用的基本单位、币别及其精度，
     * 再加参数的汇总维度字段。期间类型用于关联查询期间内的所有期间。
     */
    public static String[] getSumFieldsNoPeriod(EstimateSumRptParam rptParam) {
        Set<String> fields = new LinkedHashSet<>(Arrays.asList("calorg", "costaccount", "material", "materialnum",
                "periodtype", "baseunit", "precision", "currency", "amtprecision"));
        fields.addAll(rptParam.getSumkeycolSet());
        // Period is removed even when the parameter's sum key columns contain it. For example,
        // sumkeycols "lot,period" gives the nine fixed fields followed by lot.
        fields.remove("period");
        return fields.toArray(new String[0]);
    }

    /**
     * 汇总维度：不含期间的维度再加期间
     */
    public static String[] getSumFields(EstimateSumRptParam rptParam) {
        Set<String> fields = new LinkedHashSet<>(Arrays.asList(getSumFieldsNoPeriod(rptParam)));
        // Period always ends up last, because the set built from the no-period list cannot already
        // hold it.
        fields.add("period");
        return fields.toArray(new String[0]);
    }
}
