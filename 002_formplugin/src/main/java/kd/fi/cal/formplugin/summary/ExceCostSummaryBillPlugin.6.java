package kd.fi.cal.formplugin.summary;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.helper.ExceCostHelper;
import kd.fi.cal.common.enums.SumTypeEnum;
import kd.fi.cal.common.function.MatchCalRangeDataXFunction;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.util.ArrayUtils;
import kd.fi.cal.formplugin.queryscheme.SchemeSettingPlugin;

/**
 * Form plugin for the cost summary report. It builds the result on a pooled thread and hands it
 * back to the page through the page cache entry "cacheId".
 */
public class ExceCostSummaryBillPlugin extends SchemeSettingPlugin implements BeforeF7SelectListener,ClickListener, HyperLinkClickListener, ProgresssListener
{
    private final static Log logger = LogFactory.getLog(ExceCostSummaryBillPlugin.class);

    private final static String[] special = new String[] {"material", "ownertype"};

    /**
     * 根据过滤条件来查询页签数据
     */
    private void loadBalanceDataByFilter(QFilter[] filters, Long costAccountId)
    {
        // calorgfilter must hold a value before this runs.
        DynamicObject calorg = (DynamicObject)this.getModel().getValue("calorgfilter");
        // 核算组织的应用参数
        Long orgId = calorg.getLong("id");
        String biztype =
                (String)SystemParamServiceHelper.getAppParameter("/KIUHEXROK3D", "10", orgId, 0L, "costsumbiztype");
        DynamicObject billtype = (DynamicObject)SystemParamServiceHelper.getAppParameter("/KIUHEXROK3D", "10", orgId, 0L,
                "costsumbilltype");

        // Both parameters must be set to be used. Otherwise biztype falls back to "B" and the bill
        // type falls back to number im_SalOutBill_STD_BT_S. The bill type id is cached as a
        // string.
        if(biztype != null && billtype != null)
        {
            this.getPageCache().put("biztype", biztype);
            this.getPageCache().put("billtype", String.valueOf(billtype.getLong("id")));
        }
        else
        {
            this.getPageCache().put("biztype", "B");
            QFilter q = new QFilter("number", "=", "im_SalOutBill_STD_BT_S");
            // That bill type must exist, since queryOne's row is read directly.
            Long billtypeId = QueryServiceHelper.queryOne("bos_billtype", "id", q.toArray()).getLong("id");
            this.getPageCache().put("billtype", String.valueOf(billtypeId));
        }

        String sumType = getPageCache().get("sumType");

        DataSet balanceDataset = null;
        DataSet balanceDataset2 = null;
        DataSet balanceCostadjustDataset = null;
        DataSet costadjustBillDataset = null;
        DataSet groupDataset = null;
        DataSet oneGroupDataset = null;


        ProgressBar bar = (ProgressBar)this.getView().getControl("progressbarap");

        JobSession session = AlgoX.createSession("cal.ExceCostSummaryBillPlugin");
        try
        {
            this.setProgress(0);
            this.getPageCache().put("processbar_key", "0");
            bar.start();

            DynamicObject costAccountInfo = getModel().getDataEntity().getDynamicObject("costaccountfilter");
            // Without a cost account the method ends before any task is submitted, and no
            // "cacheId" is written.
            if(costAccountInfo == null)
            {
                return;
            }

            // Each branch submits its work and returns at once. The catch below only sees failures
            // that happen before submission. Failures inside the task go into "cacheId" instead:
            // the text starts with "java.lang.Exception", followed by the stack trace, so a reader
            // of "cacheId" must check that prefix before treating the value as a cache id. A
            // sumType that is neither DETAILED nor HUAFENYIJU writes no "cacheId" at all.
            if(SumTypeEnum.DETAILED.getValue().equals(sumType))
            {
                ThreadPools.executeOnceIncludeRequestContext("fi-cal-ExceCostSummaryBillPlugin-Detail", () -> {

                    try
                    {

                        DataSetX detailDataSetX = this.getDetailDataSetX(filters, sumType, null, session, costAccountId);
                        RowMeta resultMeta = detailDataSetX.getRowMeta();
                        DataSetOutput resultSet = new DataSetOutput(resultMeta);
                        String resultId = resultSet.getId();
                        detailDataSetX.output(resultSet);
                        // Outputs can be read only after the commit, which is allowed up to 10
                        // hours.
                        session.commit(10, TimeUnit.HOURS);

                        DataSet detailDataSet = session.readDataSet(resultId);

                        // 设置进度条状态
                        bar.setPercent(75);
                        CacheHint cacheHint = new CacheHint();
                        // The cached result lives for 3600 seconds. After that, "cacheId" no
                        // longer resolves.
                        cacheHint.setTimeout(60 * 60L, TimeUnit.SECONDS);
                        CachedDataSet cache = detailDataSet.cache(cacheHint);
                        String cacheId = cache.getCacheId();

                        logger.info("input cacheId is : " + cacheId);
                        this.getPageCache().put("cacheId", cacheId);
                    }
                    catch(Exception e)
                    {
                        getPageCache().put("cacheId", Exception.class.getName()
                                + ExceptionUtils.getExceptionStackTraceMessage(e));

                        logger.info("exceCostSummaryBillPlugin before asynchronized1 error : ", e);
                        throw new KDBizException(e.getMessage());

                    }

                });
            }
            else if(SumTypeEnum.HUAFENYIJU.getValue().equals(sumType))
            {
                ThreadPools.executeOnceIncludeRequestContext("fi-cal-ExceCostSummaryBillPlugin-hufenyiju", () -> {

                    try
                    {
                        // 获取根据汇报查询所必须要获得的字段
                        Set<String> allField = new HashSet<>(16);
                        MainEntityType entitytype = (MainEntityType)EntityMetadataCache.getDataEntityType("cal_excebalancesumlist");
                        EntryProp entryProp = ((EntryProp)entitytype.getProperty("entryentity"));
                        for(IDataEntityProperty pro : entryProp.getDynamicCollectionItemPropertyType().getProperties())
                        {
                            // 排除数量字段、金额字段和长整型字段
                            if(!(pro instanceof AmountProp || pro instanceof QtyProp || pro instanceof LongProp))
                            {
                                allField.add(pro.getName());
                            }
                        }
                        allField.remove("balanceids");

                        List<String> selectFields = new ArrayList<>(32);
                        selectFields.addAll(allField);
                        // These three numeric columns are added back by name because the property
                        // filter above excluded them.
                        selectFields.add("periodendqty");
                        selectFields.add("periodendactualcost");
                        selectFields.add("margin");

                        List<Long> moreThanOne = new ArrayList<>(16);
                        List<Long> equalOne = new ArrayList<>(16);
                        List<Long> equalZero = new ArrayList<>(16);
                        Set<String> maxDimensionFields = new HashSet<>(16);
                        Set<String> maxDivideContainer = new HashSet<>(16);
                        Map<Long, String> calDimension = new HashMap<>(16);
                        Map<String, List<Long>> divideAndCalRangeId = new HashMap<>(16);
                        getDimension(maxDimensionFields, calDimension);

                        this.splitCalRange(costAccountInfo.getPkValue(), divideAndCalRangeId, moreThanOne, equalOne,
                                equalZero, maxDivideContainer);

                        // An empty divide set means the cost account has no usable cal range, so
                        // the report stops here.
                        if(maxDivideContainer.size() == 0)
                        {
                            throw new KDBizException(ResManager.loadKDString("当前账簿没有可用的核算范围。",
                                    "ExceCostSummaryBillPlugin_50", "fi-cal-formplugin", new Object[] {}));
                        }

                        // Positional list that must stay in this order: divide fields first, then
                        // dimension fields.
                        List<Object> allFieldContainer = new ArrayList<>(16);
                        allFieldContainer.add(maxDivideContainer);
                        allFieldContainer.add(maxDimensionFields);

                        DataSetX detailDataSetX =
                                this.getDetailDataSetX(filters, sumType, allFieldContainer, session, costAccountId);

                        List<DataSetX> allDataSetX = new ArrayList<>(16);
                        if(detailDataSetX != null)
                        {
                            // Yields one grouped DataSetX per divide key. A key is a comma-joined
                            // field list, e.g. "a,b" becomes {"a","b"}.
                            for(Map.Entry<String, List<Long>> entry : divideAndCalRangeId.entrySet())
                            {
                                String divide = entry.getKey();
                                if(divide.equals("calrangeid"))
                                {
                                    List<Long> calRangeIds = divideAndCalRangeId.get("calrangeid");
                                    Set<String> divides = new HashSet<>(16);
                                    divides.add("calrangeid");
                                    QFilter q1 = new QFilter("calrangeid", "in", calRangeIds);

                                    this.groupByDivideAndDimension(calDimension, detailDataSetX, divides, q1, allDataSetX,
                                            costAccountId);

                                }
                                else
                                {
                                    List<Long> calRangeIds = divideAndCalRangeId.get(divide);
                                    Set<String> divides = new HashSet<>();
                                    divides.addAll(Arrays.asList(divide.split(",")));
                                    QFilter q1 = new QFilter("calrangeid", "in", calRangeIds);

                                    this.groupByDivideAndDimension(calDimension, detailDataSetX, divides, q1, allDataSetX,
                                            costAccountId);
                                }
                            }
                        }

                        List<DataSet> allResult = new ArrayList<>(16);
                        List<String> resultIds = new ArrayList<>(16);
                        // All outputs must be registered before the single commit. A result id can
                        // only be read after that commit.
                        for(DataSetX dataSetX : allDataSetX)
                        {
                            RowMeta resultMeta = dataSetX.getRowMeta();
                            DataSetOutput resultSet = new DataSetOutput(resultMeta);
                            dataSetX.output(resultSet);
                            String resultId = resultSet.getId();
                            resultIds.add(resultId);
                        }
                        session.commit(10, TimeUnit.HOURS);
                        for(String curResultId : resultIds)
                        {
                            DataSet resultDataSet = session.readDataSet(curResultId);

                            // removeFields holds the columns this result already has. The loop
                            // below pads each missing selectFields column with NULL so every
                            // result carries the same columns. Example: the result has a,b and
                            // selectFields is a,b,c, which gives "a,b,NULL as c".
                            Field[] fields = resultDataSet.getRowMeta().getFields();
                            List<String> removeFields = new ArrayList<>(fields.length);
                            for(Field field : fields)
                            {
                                removeFields.add(field.getName());
                            }

                            List<String> newAll = new ArrayList<>(16);
                            newAll.addAll(selectFields);
                            newAll.removeAll(removeFields);

                            // 缺少的字段补为空值
                            StringBuilder sbField = new StringBuilder(String.join(",", removeFields));
                            for(String field : newAll)
                            {
                                sbField.append(",NULL as ").append(field);
                            }

                            resultDataSet = resultDataSet.select(sbField.toString());
                            allResult.add(resultDataSet);
                        }

                        logger.info("DataSetX -> DataSet success");
                        logger.info("input dataSet is prepared");

                        selectFields.add("expsortflag");
                        selectFields.add("costadjusstbillid");
                        selectFields.add("costadjustbillno");
                        selectFields.add("costadjustbillids");
                        selectFields.add("costadjustbillids_tag");

                        // 按第一个结果集的字段顺序合并所有结果
                        DataSet totalSet = null;
                        String[] sameOrderFields = null;
                        for(DataSet dataSet : allResult)
                        {
                            if(totalSet == null)
                            {
                                // The first result fixes the column order, and each later set is
                                // reselected into that order before the union. Any column absent
                                // from the first set must not be needed later. totalSet stays null
                                // when allResult is empty.
                                sameOrderFields = dataSet.copy().getRowMeta().getFieldNames();
                                totalSet = dataSet;
                            }
                            else
                            {
                                dataSet = dataSet.select(sameOrderFields);
                                totalSet = totalSet.union(dataSet);
                            }
                        }

                        boolean isexcedata = getModel().getDataEntity().getBoolean("isexcedata");
                        if(isexcedata && totalSet != null)
                        {
                            totalSet = filterFinalDisplayDataSet(totalSet);
                        }

                        logger.info("input dataSet is prepared");
                        // 设置进度条状态
                        bar.setPercent(75);
                        CacheHint cacheHint = new CacheHint();
                        cacheHint.setTimeout(60 * 60L, TimeUnit.SECONDS);
                        CachedDataSet cache = totalSet.cache(cacheHint);
                        String cacheId = cache.getCacheId();

                        logger.info("input cacheId is : " + cacheId);
                        this.getPageCache().put("cacheId", cacheId);

                    }
                    catch(Exception e)
                    {
                        getPageCache().put("cacheId", Exception.class.getName()
                                + ExceptionUtils.getExceptionStackTraceMessage(e));

                        logger.info("exceCostSummaryBillPlugin before asynchronized1 error : ", e);
                        throw new KDBizException(e.getMessage());
                    }
                });

            }

        }
        catch(Exception e)
        {
            logger.info("exceCostSummaryBillPlugin before asynchronized error : ", e);
            String errorMsg = ResManager.loadKDString("期末余额汇报表查询异常报错。", "ExceCostSummaryBillPlugin_31",
                    "fi-cal-formplugin", new Object[] {});
            String errorContent = e.getMessage();
            // Messages longer than 250 characters are cut to their first 251 characters before
            // they are shown.
            if(!StringUtils.isEmpty(errorContent) && errorContent.length() > 250)
            {
                errorContent = errorContent.substring(0, 251);
            }

            this.setProgress(100);
            bar.stop();
            this.getView().showErrorNotification(errorMsg + errorContent);
            return;
        }
        finally
        {
            if(balanceDataset != null)
            {
                balanceDataset.close();
            }

            if(balanceCostadjustDataset != null)
            {
                balanceCostadjustDataset.close();
            }

            if(costadjustBillDataset != null)
            {
                costadjustBillDataset.close();
            }

            if(balanceDataset2 != null)
            {
                balanceDataset2.close();
            }
            if(groupDataset != null)
            {
                groupDataset.close();
            }
        }

    }

    /**
     * 按期末数量与期末成本过滤最终展示的数据；成本要素按成本账簿核算时，同时保留期末数量与期末成本都为零的记录
     */
    private DataSet filterFinalDisplayDataSet(DataSet dataSet)
    {
        boolean costElementByCostAccount = false;
        boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
        // 获取成本账簿
        DynamicObject accountDyc = (DynamicObject)getModel().getValue("costaccountfilter");
        if(isNewBalance && accountDyc != null)
        {
            costElementByCostAccount =
                    ParamsHelper.getCostElementByCostAccount((Long)accountDyc.getPkValue());
        }

        if(costElementByCostAccount)
        {
            return dataSet.filter("(periodendqty = 0 AND periodendactualcost != 0) OR (periodendqty != 0 AND periodendactualcost = 0) OR (periodendqty < 0 AND periodendactualcost > 0) OR (periodendqty > 0 AND periodendactualcost < 0) OR (periodendqty = 0 AND periodendactualcost = 0)");
        }
        else
        {
            return dataSet.filter("(periodendqty = 0 AND periodendactualcost != 0) OR (periodendqty != 0 AND periodendactualcost = 0) OR (periodendqty < 0 AND periodendactualcost > 0) OR (periodendqty > 0 AND periodendactualcost < 0)");
        }
    }

    /**
     * 获得所有的核算维度字段
     */
    private void getDimension(Set<String> maxDimensionFields, Map<Long, String> calDimension)
    {

        // caldimension holds a comma-separated field list and is expected to be non-null. Empty
        // pieces are skipped.
        String dimensionQueryFields = "id,caldimension";
        DataSet totalDimensionFields = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cal_bd_caldimension", dimensionQueryFields, null, null);
        try(DataSet dimensionDataSet = totalDimensionFields;)
        {
            for(Row row : dimensionDataSet)
            {
                Long calDimensionId = row.getLong("id");

                String calDimensionStr = row.getString("caldimension");
                calDimension.put(calDimensionId, calDimensionStr);
                String[] calDimensions = calDimensionStr.split(",");
                for(String calDimensionField : calDimensions)
                {
                    if(calDimensionField != null && calDimensionField.length() != 0)
                    {
                        maxDimensionFields.add(calDimensionField);
                    }
                }
            }
        }
        // Id 0 maps to an empty dimension list, so a row that carries no dimension id still
        // resolves to a value.
        calDimension.put(0L, "");

    }

    /**
     * Mutates the set it is given and returns that same set, so the caller's set gains these four
     * fields.
     */
    private Set<String> combineCalBalanceDimension(Set<String> divide)
    {
        divide.add("calorg");
        divide.add("costaccount");
        divide.add("material");
        divide.add("baseunit");
        return divide;
    }

    /**
     * 通过某个维度进行分组获得数据
     */
    private void groupByDivideAndDimension(Map<Long, String> calDimension, DataSetX totalDataSetX,
            Set<String> dividesFields, QFilter q, List<DataSetX> allDataSetX, Long costAccountId)
    {
        // Grouping keys are the divide fields plus calorg, costaccount, material and baseunit,
        // plus the special fields material and ownertype. Duplicates collapse and empty names are
        // dropped. The order comes from a HashSet, so it is not fixed.
        dividesFields = this.combineCalBalanceDimension(dividesFields);
        Set<String> finalContainer = new HashSet<>(16);
        finalContainer.addAll(Arrays.asList(special));
        for(String field : dividesFields)
        {
            if(field != null && field.length() != 0)
            {
                finalContainer.add(field);
            }
        }

        String[] beginGroupFields = finalContainer.toArray(new String[] {});
        RowMeta rowMeta = totalDataSetX.getRowMeta();

        // 再生成核算维度
        DataSetX calDimensionData = totalDataSetX.filter(q.toString())
                .groupBy(beginGroupFields)// 设置分组字段名
                .reduceGroup(new ExceCostSummaryReduceFunction(rowMeta, calDimension));// 在userFunction中进行分组

        String[] finalGroupFields = new String[beginGroupFields.length + 1];
        System.arraycopy(beginGroupFields, 0, finalGroupFields, 0, beginGroupFields.length);
        finalGroupFields[finalGroupFields.length - 1] = "caldimensionvalue";

        String[] fieldNames = calDimensionData.getRowMeta().getFieldNames();
        String[] resultFields = new String[fieldNames.length + 1];
        System.arraycopy(fieldNames, 0, resultFields, 0, fieldNames.length);
        resultFields[resultFields.length - 1] = "balanceids_tag";
        DataSetX oneDimensionData = calDimensionData.groupBy(finalGroupFields)
                .reduceGroup(new ExceCostSummaryGroupFunction(calDimensionData.getRowMeta())).select(resultFields);// 在userFunction中进行分组

        boolean costElementByCostAccount = false;
        boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
        // 获取成本账簿
        DynamicObject accountDyc = (DynamicObject)getModel().getValue("costaccountfilter");
        if(isNewBalance && accountDyc != null)
        {
            costElementByCostAccount =
                    ParamsHelper.getCostElementByCostAccount((Long)accountDyc.getPkValue());
        }
        
        // 按成本账簿的核算范围匹配数据
        oneDimensionData = oneDimensionData.flatMap(new MatchCalRangeDataXFunction(oneDimensionData.getRowMeta(), 
        		costAccountId, new String[] {"calrangeid", "caldimension", "mal_group_longnumber", "material"}));

        oneDimensionData = oneDimensionData.filter(new ExceCostSummaryFilterFunction(oneDimensionData.getRowMeta(),
                costElementByCostAccount, getModel().getDataEntity().getBoolean("isexcedata")));

        allDataSetX.add(oneDimensionData);
    }

    /**
     * 余额数据关联调整单，并按isexportbill的值过滤
     *
     * @param fromPage 是否更新页面缓存中的进度
     */
    private DataSet getBalanceAndCostAdjust(QFilter[] filters, String sumType, List<Object> container,
            DynamicObject accountInfo, boolean fromPage, boolean costElementByCostAccount)
    {

        // processbar_key holds percent values as strings: 15, 25, 50, then 75. It is written only
        // when called from the page.
        if(fromPage)
        {
            this.getPageCache().put("processbar_key", "15");
        }
        DataSet balanceDataset;
        // filters[0] filters balances and is used only in DETAILED mode. filters[1] filters
        // adjustments, so at least two filters are required.
        if(SumTypeEnum.DETAILED.getValue().equals(sumType))
        {
            balanceDataset = ExceCostHelper.buildBalanceData(filters[0], costElementByCostAccount);
        }
        else
        {
            // Other modes start from an empty balance set, so the left join below yields no rows.
            balanceDataset = getDefaultEmptyDataSet();
        }
        if(fromPage)
        {
            this.getPageCache().put("processbar_key", "25");
        }

        if(fromPage)
        {
            this.getPageCache().put("processbar_key", "50");
        }

        QFilter.of("1 = 1");
        Set<String> balDimFields = ExceCostHelper.getBalDimFields(sumType, false);

        DataSet costAdjustDataSet = ExceCostHelper.createCostAdjust_matched_BALEND(costElementByCostAccount,
                balDimFields, new QFilter[] {filters[1]}, (Long)accountInfo.getPkValue(), null, fromPage);

        // 余额数据左关联调整单
        JoinDataSet joinDataSet = balanceDataset.leftJoin(costAdjustDataSet);
        for(String dim : balDimFields)
        {
            joinDataSet.on(dim, dim);
        }
        DataSet dataSet = joinDataSet
                .select(balanceDataset.getRowMeta().getFieldNames(),
                        new String[] {"costadjustbillid", "costadjustbillno", "exportflag", "exportflagbak", "margin"})
                .finish();

        // 按余额字段与调整单字段分组汇总差额
        DataSet detailDataset = dataSet
                .groupBy((String[])ArrayUtils.concatAll(balanceDataset.getRowMeta().getFieldNames(), new String[][] {
                        {"costadjustbillid", "costadjustbillno", "exportflag", "exportflagbak"}}))
                .sum("margin").finish();
        // 去除期末数量和金额都为零的记录，exportflag为C的除外
        detailDataset = detailDataset
                .where("periodendqty <> 0 or periodendactualcost <> 0 or exportflag = 'C'");

        if(fromPage)
        {
            this.getPageCache().put("processbar_key", "75");
        }
        String isExportBill = (String)getModel().getValue("isexportbill");
        // "B" also keeps rows with a null exportflag, meaning balances with no joined adjustment.
        // Any value other than B, C, D or E applies no export filter.
        if("B".equals(isExportBill))
        {
            detailDataset = detailDataset.where("exportflag = null or exportflag = 'B'");
        }
        else if("C".equals(isExportBill))
        {
            detailDataset = detailDataset.where("exportflag = 'C'");
        }
        else if("D".equals(isExportBill))
        {
            detailDataset = detailDataset.where("exportflag = 'D'");
        }
        else if("E".equals(isExportBill))
        {
            detailDataset = detailDataset.where("exportflag = 'E'");
        }

        return detailDataset;
    }

}
