/*
 * Prepares cost record rows for the stock age report. CostRecordFieldUnionMapFunction rewrites
 * each row, and rows failing StockAgeReportUtil.getNoStatisticalFilterStr are dropped. Unless
 * isAllContainDifferFalseCalOrg returns true, each remaining row then gets a standard cost price.
 * The price path reads cal_bd_costtypeorg and cad_matcostinfo through the current job, links cost
 * infos to storage orgs, and sums and reduces them per key. It then left-joins them to the rows on
 * keycol and material, adding storage org for multi-factory rows. Each map function takes the row
 * meta current at its step, so fields must be added before the map that uses them.
 */
package kd.fi.cal.report.newreport.stockagelrpt.dataxtransform;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.input.OrmInput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JoinDataSetX;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportBplatParam;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportUtil;
import kd.fi.cal.report.newreport.stockagelrpt.function.CostInfoGroupReduceFunction;
import kd.fi.cal.report.newreport.stockagelrpt.function.CostRecordFieldUnionMapFunction;
import kd.fi.cal.report.newreport.stockagelrpt.function.SetMulFactoryFlagMapFunction;
import kd.fi.cal.report.newreport.stockagelrpt.function.StandardCostPriceMapFunction;
import kd.fi.cal.report.newreport.stockagelrpt.function.StandardpriceMapFunction;

public class CostRecordFieldUnionDataxTransform implements IDataXTransform {
    private StockAgeReportBplatParam reportParam;
    /**
     * Supplies the current job that reads both ORM inputs inside the standard cost branch.
     */
    private ReportDataCtx ctx;
    public CostRecordFieldUnionDataxTransform(StockAgeReportBplatParam reportParam, ReportDataCtx ctx) {
        this.ctx = ctx;
        this.reportParam = reportParam;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        srcData = srcData.map(new CostRecordFieldUnionMapFunction(srcData.getRowMeta(),this.reportParam));
        String filterStr = StockAgeReportUtil.getNoStatisticalFilterStr(reportParam);
        // Filtering before the standard cost branch means the keycol mapping and the joins only
        // handle rows that pass the statistical filter.
        srcData = srcData.filter(filterStr);

        //并非所有核算组织都不含差异时，需要关联标准成本单价
        boolean isAllContainDifferFalseCalOrg = StockAgeReportUtil.isAllContainDifferFalseCalOrg(reportParam);
        // When this branch is skipped, no materialstandkeycol, multifactoryaccount or
        // standardprice field is added to the rows.
        if(!isAllContainDifferFalseCalOrg) {
            //===================================目的：把物料存货组织对应的“标准成本keycol获取进来”
            List<Field> materialstandkeycolfields = new ArrayList<>(16);
            List<Object> materialstandkeycolvalues = new ArrayList<>(16);
            materialstandkeycolfields.add(new Field("materialstandkeycol", DataType.StringType));
            materialstandkeycolvalues.add("1");
            //增加标准成本keycol字段，默认值为1
            srcData = srcData.addFields(materialstandkeycolfields.toArray(new Field[0]),materialstandkeycolvalues.toArray());
            //计算物料标准成本keycol
            srcData = srcData.map(new StandardCostPriceMapFunction(srcData.getRowMeta(),reportParam));
            //===================================然后关联cad_matcostinfo，获取标准成本单价
            QFilter orgFilter = new QFilter("costaccount","in",reportParam.getCostaccountIdSet());
            // Cost type to storage org links are limited to the report's cost accounts and
            // calculation orgs and to bizstatus "1".
            orgFilter.and("calorg","in",reportParam.getCalOrgIdSet());
            QFilter baseFilter = new QFilter("bizstatus","=","1");

            QFilter timeFilter = new QFilter("effectdate","<=",reportParam.getEndDate());
            // The link must be valid on the end date: effectdate <= end date < invaliddate.
            timeFilter.and("invaliddate",">",reportParam.getEndDate());


            OrmInput input = new OrmInput(this.getClass().getName(), "cal_bd_costtypeorg", "storageorgunit.id as storageorgunit,costtype.id as costtype", new QFilter[]{orgFilter,baseFilter,timeFilter});
            DataSetX costtypeData = this.ctx.getCurrentJob().fromInput(input);



            QFilter q = new QFilter("enable", "=", '1');
            q.and("effectdate", "<=", reportParam.getEndDate());
            q.and("expdate", ">=", reportParam.getEndDate());
            // Cost types are restricted only when the balance cost type set is non-null and
            // non-empty; otherwise every cost type passes.
            if (reportParam.getBalanceCostTypeIds() != null && reportParam.getBalanceCostTypeIds().size() > 0) {
                q.and("costtype", "in", reportParam.getBalanceCostTypeIds());
            }
            // Together with enable '1', only records with status "C" whose effectdate <= end date
            // <= expdate are read; expdate is inclusive.
            q.and("status", "=", "C");

            String field = "costtype.id as costtype,keycol,effectdate,material.id as material,entryentity.standardcost as standardprice,entryentity.element as element,entryentity.subelement as subelement";
            OrmInput matcostInput = new OrmInput(this.getClass().getName(), "cad_matcostinfo", field, q.toArray());
            DataSetX matcostData = this.ctx.getCurrentJob().fromInput(matcostInput);

            // Each cost info row picks up every storage org linked to its cost type, one copy per
            // linked org.
            JoinDataSetX joinDataSetx = matcostData.leftJoin(costtypeData).on("costtype","costtype");
            // The not-null filter drops cost infos whose cost type has no org link. The following
            // sum merges element rows with the same org, material, effectdate, cost type and
            // keycol, so 10 and 5 give 15. The regrouping without effectdate hands
            // CostInfoGroupReduceFunction one summed row per effective date.
            matcostData = joinDataSetx.select(matcostData.getRowMeta().getFieldNames(),"storageorgunit".split(",")).filter("storageorgunit is not null");

            //按库存组织、物料、生效日期、成本类型、标准成本keycol分组，对标准成本求和
            matcostData = matcostData.groupBy("storageorgunit,material,effectdate,costtype,keycol".split(",")).sum("standardprice");

            //按库存组织、物料、成本类型、keycol分组，由CostInfoGroupReduceFunction归并标准成本
            matcostData = matcostData.groupBy("storageorgunit,material,costtype,keycol".split(",")).reduceGroup(new CostInfoGroupReduceFunction(matcostData.getRowMeta()));

            List<Field> fields = new ArrayList<>(16);
            List<Object> values = new ArrayList<>(16);
            fields.add(new Field("multifactoryaccount",DataType.IntegerType));
            values.add(0);
            // Every row starts with the flag at 0, and SetMulFactoryFlagMapFunction then sets it
            // per row.
            srcData = srcData.addFields(fields.toArray(new Field[0]),values.toArray());
            srcData = srcData.map(new SetMulFactoryFlagMapFunction(srcData.getRowMeta(),reportParam));

            // A row stays in the result only if its flag ends as 0 or 1.
            DataSetX mulFactoryDataSetX = srcData.filter("multifactoryaccount = 1");
            DataSetX unMulFactoryDataSetX = srcData.filter("multifactoryaccount = 0");


            //多工厂
            mulFactoryDataSetX = mulFactoryDataSetX.leftJoin(matcostData).on("materialstandkeycol","keycol").on("material","material")
                    .on("storageorg","storageorgunit").select(mulFactoryDataSetX.getRowMeta().getFieldNames(),"standardprice".split(","));

            //非多工厂
            unMulFactoryDataSetX = unMulFactoryDataSetX.leftJoin(matcostData).on("materialstandkeycol","keycol").on("material","material")
                    .select(unMulFactoryDataSetX.getRowMeta().getFieldNames(),"standardprice".split(","));

            // Multi-factory rows take a cost only from their own storage org, while other rows
            // match on keycol and material alone. Rows with no match keep a null standardprice in
            // the union.
            srcData = mulFactoryDataSetX.union(unMulFactoryDataSetX);
            // StandardpriceMapFunction is built on the union's row meta, which now includes
            // standardprice.
            srcData = srcData.map(new StandardpriceMapFunction(srcData.getRowMeta(),reportParam));
        }

        return srcData;
    }
}
