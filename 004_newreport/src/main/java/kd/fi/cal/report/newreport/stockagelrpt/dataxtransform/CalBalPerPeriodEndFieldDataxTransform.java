/*
 * Collapses calculation balance rows into one period-end row per distinct combination of
 * non-measure columns and runs a per-row map over them. When
 * StockAgeReportUtil.isAllContainDifferFalseCalOrg returns false, it also attaches a standard
 * price from material cost records. Those records are read into the same job through ctx,
 * restricted to cost types linked to storage organizations of the selected cost accounts and
 * accounting organizations, summed over cost elements and reduced per key. Balance rows are then
 * flagged as multi-factory or not, joined to the prices with or without the storage organization
 * as a key, unioned again and mapped once more.
 */
package kd.fi.cal.report.newreport.stockagelrpt.dataxtransform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.input.OrmInput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JoinDataSetX;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportBplatParam;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportUtil;
import kd.fi.cal.report.newreport.stockagelrpt.function.CalBalPerPeriodEndMapFunction;
import kd.fi.cal.report.newreport.stockagelrpt.function.CostInfoGroupReduceFunction;
import kd.fi.cal.report.newreport.stockagelrpt.function.SetMulFactoryFlagMapFunction;
import kd.fi.cal.report.newreport.stockagelrpt.function.StandardCostPriceMapFunction;
import kd.fi.cal.report.newreport.stockagelrpt.function.StandardpriceMapFunction;

public class CalBalPerPeriodEndFieldDataxTransform implements IDataXTransform {
    /**
     * Supplies the cost account and organization scopes, the end date and the optional balance
     * cost type list used in the filters.
     */
    private StockAgeReportBplatParam reportParam;
    /**
     * Source of the current job that the cost-type and cost-price queries are read into.
     */
    private ReportDataCtx ctx;

    public CalBalPerPeriodEndFieldDataxTransform(StockAgeReportBplatParam reportParam, ReportDataCtx ctx) {
        this.reportParam = reportParam;
        this.ctx = ctx;
    }

    @Override
    public DataSetX doTransform(DataSetX calBalanceSet) {
        List<Field> calbilltypefields = new ArrayList<>(16);
        List<Object> calbilltypevalues = new ArrayList<>(16);

        // Every balance row is tagged IN; the constant also ends up among the grouping columns,
        // where it splits no group.
        calbilltypefields.add(new Field("calbilltype", DataType.StringType));
        calbilltypevalues.add("IN");
        calBalanceSet = calBalanceSet.addFields(calbilltypefields.toArray(new Field[0]), calbilltypevalues.toArray());

        String[] fieldNames = calBalanceSet.getRowMeta().getFieldNames();
        List<String> fieldNameList = new ArrayList<>(Arrays.asList(fieldNames));
        //仅从分组字段中移除，汇总字段仍保留在结果中
        fieldNameList.remove("periodendqty");
        fieldNameList.remove("periodendstandardcost");
        fieldNameList.remove("periodendcostdiff");
        fieldNameList.remove("periodendactualcost");
        fieldNameList.remove("baseqty");
        fieldNameList.remove("actualamount");
        fieldNameList.remove("standardbaseqty");
        fieldNameList.remove("actualqty");
        fieldNameList.remove("standardamount");
        boolean balCompress = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_BAL_DATA_COMPRESSION);
        //余额压缩时期末数量求和，否则取最大值
        if (balCompress) {
            // For two rows with the same grouping values and period-end quantities of 10 each,
            // compression gives 20 and the other path gives 10; all other measures are summed
            // either way.
            calBalanceSet = calBalanceSet.groupBy(fieldNameList.toArray(new String[0]))
                    .sum("periodendqty").sum("periodendstandardcost").sum("periodendcostdiff").sum("periodendactualcost").sum("baseqty").sum("actualamount").sum("standardbaseqty").sum("actualqty").sum("standardamount");
        } else {
            calBalanceSet = calBalanceSet.groupBy(fieldNameList.toArray(new String[0]))
                    .max("periodendqty").sum("periodendstandardcost").sum("periodendcostdiff").sum("periodendactualcost").sum("baseqty").sum("actualamount").sum("standardbaseqty").sum("actualqty").sum("standardamount");
        }

        // The map is built from the grouped layout, not the layout read before grouping.
        calBalanceSet = calBalanceSet.map(new CalBalPerPeriodEndMapFunction(calBalanceSet.getRowMeta(), reportParam));

        boolean isAllContainDifferFalseCalOrg = StockAgeReportUtil.isAllContainDifferFalseCalOrg(reportParam);
        // The whole standard-price step is skipped when the utility reports true for the selected
        // organizations.
        if (!isAllContainDifferFalseCalOrg) {
            //标准成本标识列
            List<Field> materialstandkeycolfields = new ArrayList<>(16);
            List<Object> materialstandkeycolvalues = new ArrayList<>(16);

            materialstandkeycolfields.add(new Field("materialstandkeycol", DataType.StringType));
            // Every balance row gets key column 1 before the price map runs; it is later matched
            // against the cost record's keycol.
            materialstandkeycolvalues.add("1");
            calBalanceSet = calBalanceSet.addFields(materialstandkeycolfields.toArray(new Field[0]), materialstandkeycolvalues.toArray());

            //处理特殊成本价格
            calBalanceSet = calBalanceSet.map(new StandardCostPriceMapFunction(calBalanceSet.getRowMeta(), reportParam));
            //查询核算组织---成本类型----存货组织 关系 根据成本核算对象匹配存货组织----存货组织---物料----成本类型---标准成本

            QFilter orgFilter = new QFilter("costaccount", "in", reportParam.getCostaccountIdSet());
            orgFilter.and("calorg", "in", reportParam.getCalOrgIdSet());
            // Cost type to storage organization links must have bizstatus 1 and be valid on the
            // report end date: effective on or before it and invalid only after it.
            QFilter baseFilter = new QFilter("bizstatus", "=", "1");
            QFilter timeFilter = new QFilter("effectdate", "<=", reportParam.getEndDate());
            timeFilter.and("invaliddate", ">", reportParam.getEndDate());

            // Yields one row per link, holding the storage organization id and the cost type id.
            OrmInput input = new OrmInput(this.getClass().getName(), "cal_bd_costtypeorg", "storageorgunit.id as storageorgunit,costtype.id as costtype", new QFilter[]{orgFilter, baseFilter, timeFilter});
            DataSetX costtypeDataSetX = ctx.getCurrentJob().fromInput(input);

            // Price records must be enabled, in status C and effective over the end date, with
            // both bounds inclusive. The cost type filter is applied only when balance cost types
            // were given, so a null or empty list lets every cost type in.
            QFilter q = new QFilter("enable", "=", '1');
            //成本价格匹配
            q.and("effectdate", "<=", reportParam.getEndDate());
            q.and("expdate", ">=", reportParam.getEndDate());
            if (reportParam.getBalanceCostTypeIds() != null && reportParam.getBalanceCostTypeIds().size() > 0)
                q.and("costtype", "in", reportParam.getBalanceCostTypeIds());
            q.and("status", "=", "C");
            String field = "costtype.id as costtype,keycol,effectdate,material.id as material,entryentity.standardcost as standardprice,entryentity.element as element,entryentity.subelement as subelement";
            OrmInput matcostInput = new OrmInput(this.getClass().getName(), "cad_matcostinfo", field, q.toArray());
            DataSetX matcostDataSetX = ctx.getCurrentJob().fromInput(matcostInput);
            // The left join followed by the not-null filter keeps only price records whose cost
            // type is linked to a storage organization. A cost type linked to several
            // organizations yields one price row per organization.
            JoinDataSetX joinDataSetx = matcostDataSetX.leftJoin(costtypeDataSetX).on("costtype", "costtype");
            matcostDataSetX = joinDataSetx.select(matcostDataSetX.getRowMeta().getFieldNames(), new String[]{"storageorgunit"}).filter("storageorgunit is not null");
            //如果有多条数据取生效日期最大的那条;会多个成本要素;取成本要素下的标准成本；
            matcostDataSetX = matcostDataSetX.groupBy(new String[]{"storageorgunit", "material", "effectdate", "costtype", "keycol"}).sum("standardprice");

            // effectdate is dropped from the keys, so CostInfoGroupReduceFunction receives all
            // dated rows for each storage organization, material, cost type and key column.
            matcostDataSetX = matcostDataSetX.groupBy(new String[]{"storageorgunit", "material", "costtype", "keycol"}).reduceGroup(new CostInfoGroupReduceFunction(matcostDataSetX.getRowMeta()));
            List<Field> fields = new ArrayList<>(16);
            List<Object> values = new ArrayList<>(16);
            //多工厂核算标识
            fields.add(new Field("multifactoryaccount", DataType.IntegerType));
            values.add(0);
            calBalanceSet = calBalanceSet.addFields(fields.toArray(new Field[0]), values.toArray());
            calBalanceSet = calBalanceSet.map(new SetMulFactoryFlagMapFunction(calBalanceSet.getRowMeta(), reportParam));
            DataSetX mulFactoryDataSetX = calBalanceSet.filter("multifactoryaccount = 1");
            DataSetX unMulFactoryDataSetX = calBalanceSet.filter("multifactoryaccount = 0");
            // Multi-factory rows also match on their storage organization, while other rows match
            // on key column and material alone. The left joins keep rows that find no price,
            // leaving standardprice empty.
            mulFactoryDataSetX = mulFactoryDataSetX.leftJoin(matcostDataSetX).on("materialstandkeycol", "keycol").on("material", "material").on("storageorg", "storageorgunit").select(mulFactoryDataSetX.getRowMeta().getFieldNames(), "standardprice".split(","));
            unMulFactoryDataSetX =unMulFactoryDataSetX.leftJoin(matcostDataSetX).on("materialstandkeycol", "keycol").on("material", "material").select(unMulFactoryDataSetX.getRowMeta().getFieldNames(), "standardprice".split(","));
            // Both halves share the balance layout plus standardprice, so they can be unioned back
            // into one set before the final price map.
            calBalanceSet = mulFactoryDataSetX.union(unMulFactoryDataSetX);
            calBalanceSet = calBalanceSet.map(new StandardpriceMapFunction(calBalanceSet.getRowMeta(), reportParam));
        }
        return calBalanceSet;
    }
}
