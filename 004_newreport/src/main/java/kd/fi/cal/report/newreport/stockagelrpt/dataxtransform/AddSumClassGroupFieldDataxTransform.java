/*
 * Adds total rows to stock-age report data by grouping on cost account, accounting organization
 * and currency and handing each group to a reduce function, then sorts the result for display. Two
 * marker columns are added first so the reducers can see them. When only total rows are wanted, a
 * blank material number column is also added and one reducer is used; otherwise a different
 * reducer runs and every column whose name contains standardamount or actualamount is dropped
 * afterwards. Both branches sort by cost account, organization and orderinex, adding material
 * group descending when material-class totals are on.
 */
package kd.fi.cal.report.newreport.stockagelrpt.dataxtransform;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algox.DataSetX;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportBplatParam;
import kd.fi.cal.report.newreport.stockagelrpt.function.AddSumClassGroupFieldReduceGroupFunc;
import kd.fi.cal.report.newreport.stockagelrpt.function.AddSumUnClassGroupFieldReduceGroupFunc;

/**
 * 合计行分类组类
 */
public class AddSumClassGroupFieldDataxTransform implements IDataXTransform {

    /**
     * Report options that decide the branch, are passed to the reducer and choose the sort keys.
     */
    private StockAgeReportBplatParam reportParam;

    public AddSumClassGroupFieldDataxTransform(StockAgeReportBplatParam reportParam) {
        this.reportParam = reportParam;
    }


    @Override
    public DataSetX doTransform(DataSetX srcData) {
        List<Field> hasMoreXDayfields = new ArrayList<>(16);
        List<Object> hasMoreXDayvalues = new ArrayList<>(16);

        // Default values given to every incoming row, all as strings.
        hasMoreXDayfields.add(new Field("orderinex", DataType.StringType));
        hasMoreXDayvalues.add("0");

        // 添加合计判断
        hasMoreXDayfields.add(new Field("linetype", DataType.StringType));
        hasMoreXDayvalues.add("0");
        //选中仅显示合计行时，按成本核算对象、组织、币别分组合计
        boolean onlyShowSumRow = reportParam.isOnlyShowSumRow();
        String sumString = ResManager.loadKDString("合计", "StockAgeRptQueryPlugin_1", "fi-cal-report", new Object[0]);
        String groupStr = "costaccount,calorg,currency";
        if (onlyShowSumRow) {
            //添加物料编码字段(当只显示合计行时添加，只是为展示明细行合计值)
            hasMoreXDayfields.add(new Field("materialnumber", DataType.StringType));
            hasMoreXDayvalues.add(" ");

            srcData = srcData.addFields(hasMoreXDayfields.toArray(new Field[0]), hasMoreXDayvalues.toArray());
            // getRowMeta is read after addFields, so the reducer is built with a layout that
            // already includes the added columns.
            srcData = srcData.groupBy(groupStr.split(",")).reduceGroup(new AddSumClassGroupFieldReduceGroupFunc(srcData.getRowMeta(), reportParam, sumString));
            if (reportParam.isMaterialClassSum()) {
                srcData = srcData.orderBy(new String[]{"costaccount", "calorg", "orderinex", "materialgroup desc"});
            } else {
                srcData = srcData.orderBy(new String[]{"costaccount", "calorg", "orderinex"});
            }

        } else {
            //添加合计行后，去除标准金额、实际金额字段
            srcData = srcData.addFields(hasMoreXDayfields.toArray(new Field[0]), hasMoreXDayvalues.toArray());
            srcData = srcData.groupBy(groupStr.split(",")).reduceGroup(new AddSumUnClassGroupFieldReduceGroupFunc(srcData.getRowMeta(), reportParam, sumString));
            String[] oldFieldNames = srcData.getRowMeta().getFieldNames();
            StringBuilder fieldNameSb = new StringBuilder();
            for (String oldFieldName : oldFieldNames) {
                // Matching is by substring, so any column whose name merely contains either word
                // is dropped as well.
                if (StringUtils.isNotEmpty(oldFieldName) && !(oldFieldName.contains("standardamount") || oldFieldName.contains("actualamount"))) {
                    fieldNameSb.append(oldFieldName);
                    fieldNameSb.append(",");
                }
            }
            //去除最后的","号，生成新的字段部分
            String fieldNameStr = fieldNameSb.substring(0, fieldNameSb.length() - 1);

            srcData = srcData.select(fieldNameStr.split(","));

            //再根据成本核算对象、核算组织排序
            if (reportParam.isMaterialClassSum()) {
                // After the leading keys, detail rows are ordered by material number and then by
                // calrange.
                srcData = srcData.orderBy(new String[]{"costaccount", "calorg", "orderinex", "materialgroup desc", "materialnumber", "calrange"});
            } else {
                srcData = srcData.orderBy(new String[]{"costaccount", "calorg", "orderinex", "materialnumber", "calrange"});
            }
        }


        return srcData;
    }
}
