/*
 * Enriches stock balance rows for the stock age report. Each row first gets a calbilltype of "IN"
 * and is rewritten by CalBalancePerPeriodEndMapFunction. Then, unless
 * StockAgeReportUtil.isAllContainDifferFalseCalOrg returns true, each row gets a standard cost
 * price. That price comes from cad_matcostinfo entries valid at the report end date, linked to
 * storage orgs through cal_bd_costtypeorg, summed and reduced per key, then left-joined to the
 * rows on keycol and material, and also on storage org for rows flagged multifactoryaccount = 1.
 * Every map function is built from the row meta current at its step, so each added field must come
 * before the map that follows it.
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
import kd.fi.cal.report.newreport.stockagelrpt.function.CalBalancePerPeriodEndMapFunction;
import kd.fi.cal.report.newreport.stockagelrpt.function.CostInfoGroupReduceFunction;
import kd.fi.cal.report.newreport.stockagelrpt.function.SetMulFactoryFlagMapFunction;
import kd.fi.cal.report.newreport.stockagelrpt.function.StandardCostPriceMapFunction;
import kd.fi.cal.report.newreport.stockagelrpt.function.StandardpriceMapFunction;

public class CalBalancePerPeriodEndFieldDataxTransform implements IDataXTransform {
    private StockAgeReportBplatParam reportParam;
    /**
     * Supplies the current job that reads both ORM inputs inside the standard cost branch.
     */
    private ReportDataCtx ctx;
    public CalBalancePerPeriodEndFieldDataxTransform(StockAgeReportBplatParam reportParam, ReportDataCtx ctx) {
        this.reportParam = reportParam;
        this.ctx = ctx;
    }
    @Override
    public DataSetX doTransform(DataSetX srcData) {
        //增加计算单据类型字段，默认值为IN
        List<Field> calbilltypefields = new ArrayList<>(16);
        List<Object> calbilltypevalues = new ArrayList<>(16);
        calbilltypefields.add(new Field("calbilltype", DataType.StringType));
        calbilltypevalues.add("IN");
        // Adds the constant "IN" to every row before the map is built, so the row meta passed to
        // CalBalancePerPeriodEndMapFunction already contains calbilltype.
        srcData = srcData.addFields(calbilltypefields.toArray(new Field[0]), calbilltypevalues.toArray());

        //结存期末，结算一段时间后的库存结存
        srcData = srcData.map(new CalBalancePerPeriodEndMapFunction(srcData.getRowMeta(),reportParam));

        //并非所有核算组织都不含差异时，需要关联标准成本单价
        boolean isAllContainDifferFalseCalOrg = StockAgeReportUtil.isAllContainDifferFalseCalOrg(reportParam);
        // When this branch is skipped, the rows are returned with only calbilltype and the period
        // end mapping, and no materialstandkeycol, multifactoryaccount or standardprice field is
        // added.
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

            // The link must be valid on the end date: effectdate <= end date < invaliddate, so
            // invaliddate is exclusive.
            QFilter timeFilter = new QFilter("effectdate","<=",reportParam.getEndDate());
            timeFilter.and("invaliddate",">",reportParam.getEndDate());


            OrmInput input = new OrmInput(this.getClass().getName(), "cal_bd_costtypeorg", "storageorgunit.id as storageorgunit,costtype.id as costtype", new QFilter[]{orgFilter,baseFilter,timeFilter});
            DataSetX costtypeDataSetX = this.ctx.getCurrentJob().fromInput(input);



            QFilter q = new QFilter("enable", "=", '1');
            q.and("effectdate", "<=", reportParam.getEndDate());
            q.and("expdate", ">=", reportParam.getEndDate());
            // Cost types are restricted only when the balance cost type set is non-null and
            // non-empty; an empty set lets cost infos of every cost type through.
            if (reportParam.getBalanceCostTypeIds() != null && reportParam.getBalanceCostTypeIds().size() > 0) {
                q.and("costtype", "in", reportParam.getBalanceCostTypeIds());
            }
            // Together with enable '1', only records with status "C" whose effectdate <= end date
            // <= expdate are read; unlike invaliddate above, expdate is inclusive.
            q.and("status", "=", "C");

            String field = "costtype.id as costtype,keycol,effectdate,material.id as material,entryentity.standardcost as standardprice,entryentity.element as element,entryentity.subelement as subelement";
            OrmInput matcostInput = new OrmInput(this.getClass().getName(), "cad_matcostinfo", field, q.toArray());
            DataSetX matcostDataSetX = this.ctx.getCurrentJob().fromInput(matcostInput);

            // Each cost info row picks up the storage orgs linked to its cost type; a cost type
            // linked to two storage orgs yields one copy of the row per org.
            JoinDataSetX joinDataSetx = matcostDataSetX.leftJoin(costtypeDataSetX).on("costtype","costtype");
            // The not-null filter drops cost infos whose cost type has no org link. The rows are
            // then summed per org, material, effectdate, cost type and keycol, so element rows of
            // 10 and 5 give a standardprice of 15. They are grouped again without effectdate, so
            // CostInfoGroupReduceFunction sees one summed row per effective date.
            matcostDataSetX = joinDataSetx.select(matcostDataSetX.getRowMeta().getFieldNames(),"storageorgunit".split(",")).filter("storageorgunit is not null");

            //按库存组织、物料、生效日期、成本类型、标准成本keycol分组，对标准成本求和
            matcostDataSetX = matcostDataSetX.groupBy("storageorgunit,material,effectdate,costtype,keycol".split(",")).sum("standardprice");

            //按库存组织、物料、成本类型、keycol分组，由CostInfoGroupReduceFunction归并标准成本
            matcostDataSetX = matcostDataSetX.groupBy("storageorgunit,material,costtype,keycol".split(",")).reduceGroup(new CostInfoGroupReduceFunction(matcostDataSetX.getRowMeta()));


            List<Field> fields = new ArrayList<>(16);
            List<Object> values = new ArrayList<>(16);
            fields.add(new Field("multifactoryaccount",DataType.IntegerType));
            values.add(0);
            // Every row starts with the flag at 0, and SetMulFactoryFlagMapFunction then sets it
            // per row.
            srcData = srcData.addFields(fields.toArray(new Field[0]),values.toArray());
            srcData = srcData.map(new SetMulFactoryFlagMapFunction(srcData.getRowMeta(),reportParam));

            // A row stays in the result only if its flag ends as 0 or 1, because only those two
            // values are kept by the split.
            DataSetX mulFactoryDataSetX = srcData.filter("multifactoryaccount = 1");
            DataSetX unMulFactoryDataSetX = srcData.filter("multifactoryaccount = 0");


            //多工厂
            mulFactoryDataSetX = mulFactoryDataSetX.leftJoin(matcostDataSetX).on("materialstandkeycol","keycol").on("material","material")
                    .on("storageorg","storageorgunit").select(mulFactoryDataSetX.getRowMeta().getFieldNames(),"standardprice".split(","));

            //非多工厂
            unMulFactoryDataSetX = unMulFactoryDataSetX.leftJoin(matcostDataSetX).on("materialstandkeycol","keycol").on("material","material")
                    .select(unMulFactoryDataSetX.getRowMeta().getFieldNames(),"standardprice".split(","));

            // Multi-factory rows take a cost only from their own storage org (storageorg =
            // storageorgunit). Other rows match on keycol and material alone, so a cost of any
            // storage org can apply. As left joins, rows with no match keep a null standardprice
            // in the union.
            srcData = mulFactoryDataSetX.union(unMulFactoryDataSetX);
            // StandardpriceMapFunction is built on the union's row meta, which now includes
            // standardprice.
            srcData = srcData.map(new StandardpriceMapFunction(srcData.getRowMeta(),reportParam));
        }

        return srcData;
    }



}
