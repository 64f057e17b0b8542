/*
 * Configures the sales estimate detail report through the report framework's callbacks. setupCtx
 * reads the report parameter, derives the final grouping fields and adds a material category
 * filter. modifyBlocks splits each cost-record sub-entity block into eleven query blocks, one per
 * data slice such as period outbound, write-off, not-written-off, before-period and opening, and
 * tags each through AllBolckDataXTransform. After the union, the registered transforms add
 * material groups, balances, total rows and prices, and transformResult sorts the final rows. The
 * rptParam field set in setupCtx is read by the later callbacks, so setupCtx has to run first.
 */
package kd.fi.cal.report.newreport.estimatedtlrpt.handle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.bplat.scmc.report.util.ReportUtil;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.report.newreport.estimatedtlrpt.EstimateDtlRptHelper;
import kd.fi.cal.report.newreport.estimatedtlrpt.EstimateDtlRptParam;
import kd.fi.cal.report.newreport.estimatedtlrpt.function.FinalDataOrderTransform;
import kd.fi.cal.report.newreport.estimatedtlrpt.transform.AddMaterialGroupTransform;
import kd.fi.cal.report.newreport.estimatedtlrpt.transform.AddSumRowDataxTransfrom;
import kd.fi.cal.report.newreport.estimatedtlrpt.transform.AllBolckDataXTransform;
import kd.fi.cal.report.newreport.estimatedtlrpt.transform.BeforePeriodAndInitDataxTransform;
import kd.fi.cal.report.newreport.estimatedtlrpt.transform.CalPriceDataXTransform;
import kd.fi.cal.report.newreport.estimatedtlrpt.transform.PeriodNotWFDataxTransform;

public class SaleEstimateDtlRptHandle implements IReportDataHandle {
    private EstimateDtlRptParam rptParam;
    // 最终结果的排序字段
    private static final String[] order = new String[]{"calorg", "costaccount", "material", "sumrow", "period",
        "beginrow desc", "periodsumrow","bookdate", "auditdate", "billno", "entryid"};

    @Override
    public void setupCtx(ReportDataCtx ctx) {
        ctx.setSumKeyCols(null);
        ctx.setSumKeyCols(null);
        ctx.setSumKeyCols4Count(null);

        this.rptParam = (EstimateDtlRptParam)ctx.getParam(EstimateDtlRptParam.class.getName());

        // 按计算类型为A的维度字段分组
        Set<String> dimFieldSet = ReportUtil.filterBigtableCols(ctx.getReportConf(),
            colConf -> "A".equals(((BigTableColConf) colConf).getCalType()));
        StringBuilder fieldBuild = new StringBuilder();
        for(String dimField : dimFieldSet) {
            fieldBuild.append(dimField);
            fieldBuild.append(',');
        }
        // Example: dimension columns calorg and material give "calorg,material", then ",group"
        // unless material groups are hidden, then ",entryid", giving
        // "calorg,material,group,entryid"; the column order follows the Set's iteration order.
        String finalGroupFields = CommonUtils.trimComma(fieldBuild.toString());
        if(!this.rptParam.isNotShowMaterialGroup()) {
            finalGroupFields += ",group";
        }

        finalGroupFields += ",entryid";

        this.rptParam.setFinalGroupFields(finalGroupFields);
        List<QFilter> fixedFs = ctx.getFixedFs();
        // The category filter is added whether or not categories are chosen; a new list is created
        // when the context has none.
        if (fixedFs == null) {
            List<QFilter> list = new ArrayList<>();
            list.add(getMatCategories());
            ctx.setFixedFs(list);
        } else {
            fixedFs.add(getMatCategories());
        }
    }

    private QFilter getMatCategories() {
        // An always-true base means the method never returns null; the material restriction is
        // added only when at least one category is selected.
        QFilter filter = QFilter.of("1 = 1");
        if (this.rptParam.getMatcategory() != null && this.rptParam.getMatcategory().size() > 0) {
            filter.and("material", "in", rptParam.getMaterialByMaterialCategory());
        }
        return filter;
    }

    @Override
    public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {
        String srcEntity = null;
        List<SrcBlockConf> resultBlocks = new ArrayList<>(16);
        // Only blocks on the cost record sub-entity are expanded. Other blocks are not copied into
        // resultBlocks, so they drop out when that list replaces the configuration at the end.
        for (SrcBlockConf blockConf : blockCollector) {
            srcEntity = blockConf.getSrcEntity();
            // Each slice filter starts from its own copy of the base filter, because addBlockConf
            // ANDs the template's data filter into the filter it receives; on the paired helpers,
            // the boolean selects the zero-outbound variant.
            if ("cal_costrecord_subentity".equals(srcEntity)) {

                // 构建所有区块的基础过滤条件
                QFilter baseQ = EstimateDtlRptHelper.getBaseFilter(this.rptParam, isSale(),true);

                // 构建期间出库查询条件
                QFilter periodOutQ = EstimateDtlRptHelper.getPeriodOutFilter(baseQ.copy(), this.rptParam);

                // 构建期间回冲查询条件
                QFilter periodWFQ = EstimateDtlRptHelper.getPeriodWFFilter(baseQ.copy(), this.rptParam);

                // 构建期间未回冲查询条件
                QFilter periodNotWFQ = EstimateDtlRptHelper.getPeriodNotWFFilter(baseQ.copy(), this.rptParam,false);
                // 构建期间未回冲零出库查询条件
                QFilter periodNotWFZeroQ = EstimateDtlRptHelper.getPeriodNotWFFilter(baseQ.copy(), this.rptParam,true);

                // 构建期间回冲出库查询条件
                QFilter periodSonWFWFQ = EstimateDtlRptHelper.getPeriodSonWFFilter(baseQ.copy(), this.rptParam,false);
                // 构建期间回冲出库零出库查询条件
                QFilter periodSonWFWFZeroQ = EstimateDtlRptHelper.getPeriodSonWFFilter(baseQ.copy(), this.rptParam,true);

                // 构建期初-期出库查询条件
                QFilter beforePeriodOutAQ = EstimateDtlRptHelper.getBeforePeriodOutAFilter(baseQ.copy(), this.rptParam,false);
                // 构建期初-期零出库查询条件
                QFilter beforePeriodOutAZeroQ = EstimateDtlRptHelper.getBeforePeriodOutAFilter(baseQ.copy(), this.rptParam,true);

                // 构建期初-期回冲查询条件
                QFilter beforePeriodWFAQ = EstimateDtlRptHelper.getBeforePeriodWFAFilter(baseQ.copy(), this.rptParam,false);
                // 构建期初-期回冲零出库查询条件
                QFilter beforePeriodWFAZeroQ = EstimateDtlRptHelper.getBeforePeriodWFAFilter(baseQ.copy(), this.rptParam,true);

                // 构建期初查询条件
                QFilter initQ = EstimateDtlRptHelper.getInitFilter(baseQ.copy(), this.rptParam);

                // 映射分录id和单据id字段
                Map<String,String> srcColMap = blockConf.getRepoColSrcColMap();
                // entryid and billid are mapped both as report columns and as full source paths
                // (entry.id and id), and each map is written back through its setter after the
                // put.
                srcColMap.put("entryid","entryid");
                blockConf.setRepoColSrcColMap(srcColMap);
                Map<String,String> repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
                repoColFullSrcColMap.put("entryid","entry.id");
                blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);
                srcColMap = blockConf.getRepoColSrcColMap();
                srcColMap.put("billid","billid");
                blockConf.setRepoColSrcColMap(srcColMap);
                repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
                repoColFullSrcColMap.put("billid","id");
                blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);

                // Eleven blocks are added, and each zero-outbound filter shares its block flag
                // with its counterpart, so both carry the same tag.
                addBlockConf(periodOutQ, "periodOut", blockConf, resultBlocks, ctx);
                addBlockConf(periodWFQ, "periodWF", blockConf, resultBlocks, ctx);
                addBlockConf(periodNotWFQ, "periodNotWF", blockConf, resultBlocks, ctx);
                addBlockConf(periodNotWFZeroQ, "periodNotWF", blockConf, resultBlocks, ctx);
                addBlockConf(periodSonWFWFQ, "periodSonWF", blockConf, resultBlocks, ctx);
                addBlockConf(periodSonWFWFZeroQ, "periodSonWF", blockConf, resultBlocks, ctx);
                addBlockConf(beforePeriodOutAQ, "beforePDOut", blockConf, resultBlocks, ctx);
                addBlockConf(beforePeriodOutAZeroQ, "beforePDOut", blockConf, resultBlocks, ctx);
                addBlockConf(beforePeriodWFAQ, "beforePDWF", blockConf, resultBlocks, ctx);
                addBlockConf(beforePeriodWFAZeroQ, "beforePDWF", blockConf, resultBlocks, ctx);
                addBlockConf(initQ, "periodInit", blockConf, resultBlocks, ctx);
            }
        }
        // Replaces the whole block list; if no block matched, the report gets no source blocks.
        ctx.getReportConf().setSrcBlockConf(resultBlocks);
    }

    /**
     * Whether the report shows sales bills; the purchase report's handle shows purchase bills.
     */
    protected boolean isSale() {
        // Returns true here; the value is passed to EstimateDtlRptHelper.getBaseFilter as its
        // second argument.
        return true;
    }

    @Override
    public void handleBigtableCols(Set<String> repoColFilter, ReportDataCtx ctx) {
        // Columns of calculation type A, B and C all go into the column filter; type A is the same
        // set that setupCtx uses for grouping.
        Set<String> allKeyColsA = ReportUtil.filterBigtableCols(ctx.getReportConf(), colConf -> "A".equals(((BigTableColConf)colConf).getCalType()));
        Set<String> allKeyColsB = ReportUtil.filterBigtableCols(ctx.getReportConf(), colConf -> "B".equals(((BigTableColConf)colConf).getCalType()));
        Set<String> allKeyColsC = ReportUtil.filterBigtableCols(ctx.getReportConf(), colConf -> "C".equals(((BigTableColConf)colConf).getCalType()));
        repoColFilter.addAll(allKeyColsA);
        repoColFilter.addAll(allKeyColsB);
        repoColFilter.addAll(allKeyColsC);
    }

    /**
     * Transforms are registered in list order, with the total-row transform after the
     * not-written-off and before-period steps and ahead of the price step.
     */
    @Override
    public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        // 新增物料组字段
        transCollector.add(new AddMaterialGroupTransform(this.rptParam, ctx));
        // 期间未回冲数据处理
        transCollector.add(new PeriodNotWFDataxTransform(this.rptParam, ctx));
        // 期初-期及期初数据处理
        transCollector.add(new BeforePeriodAndInitDataxTransform(this.rptParam, ctx));
        // 添加汇总行
        transCollector.add(new AddSumRowDataxTransfrom(this.rptParam, ctx));
        // 单价字段处理
        transCollector.add(new CalPriceDataXTransform(this.rptParam, ctx));
    }

    @Override
    public void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {
        // The final ordering uses the order keys, and the material category is closed on the
        // parameter after the sort transform is registered.
        transCollector.add(new FinalDataOrderTransform(order));
        // 关闭物料分类
        this.rptParam.closeMaterialCategory();
    }

    @Override
    public void beforeGroupData(ReportDataCtx ctx) {
        ctx.setGroupPlans(null);
    }

    @Override
    public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
        for (AbstractReportColumn col : cols) {
            if (col instanceof ReportColumn) {
                ReportColumn rptCol = (ReportColumn)col;
                // Only the bill number column is turned into a hyperlink; the helpers then add the
                // precision and hidden columns to the same list.
                if (rptCol.getFieldKey().equals("billno")){
                    rptCol.setHyperlink(true);
                }
            }
        }

        // 添加金额、数量精度带来的显示列
        EstimateDtlRptHelper.createDecimalColumns(cols, true);
        // 添加隐藏列
        EstimateDtlRptHelper.createHideColumns(cols);

        return cols;
    }


    /**
     * 添加区块配置
     */
    private void addBlockConf(QFilter q, String blockFlag, SrcBlockConf blockConf, List<SrcBlockConf> resultBlocks,
        ReportDataCtx ctx) {
        // The new block takes the template's default values, column maps, entity and type; because
        // the maps come from the same getters, the entryid and billid entries added in
        // modifyBlocks reach every block.
        SrcBlockConf srcBlockConf = new SrcBlockConf();
        srcBlockConf.setDefVals(blockConf.getDefVals());
        srcBlockConf.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap());
        srcBlockConf.setRepoColSrcColMap(blockConf.getRepoColSrcColMap());
        srcBlockConf.setSrcEntity(blockConf.getSrcEntity());
        srcBlockConf.setType(blockConf.getType());

        // When the template has its own data filter, it is ANDed into q before q is set as the
        // block's filter, narrowing each slice further.
        QFilter uniondataFs = blockConf.getDataFs();
        if (uniondataFs != null) {
            q.and(uniondataFs);
        }

        srcBlockConf.setDataFs(q);

        // The tagging transform is added only when the new block already exposes a transform list;
        // blockFlag tells AllBolckDataXTransform which slice the block's rows belong to.
        List<IDataXTransform> dataTransform = srcBlockConf.getDataTransform();
        if (dataTransform != null) {
            dataTransform.add(new AllBolckDataXTransform(this.rptParam, blockFlag, ctx));
        }

        // 设置允许数据不匹配
        srcBlockConf.setAllowNotMatch(true);
        resultBlocks.add(srcBlockConf);
    }
}
