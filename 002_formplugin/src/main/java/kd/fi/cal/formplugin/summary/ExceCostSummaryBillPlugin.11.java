package kd.fi.cal.formplugin.summary;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.JoinDataSetX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.helper.ExceCostHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.SumTypeEnum;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.util.ArrayUtils;
import kd.fi.cal.formplugin.queryscheme.SchemeSettingPlugin;

/**
 * Report plugin: onProgress polls the page cache for a result cacheId and a stage percentage, then
 * loads the cached result into the view.
 */
public class ExceCostSummaryBillPlugin extends SchemeSettingPlugin implements BeforeF7SelectListener, ClickListener, HyperLinkClickListener, ProgresssListener {

    private static final Log logger = LogFactory.getLog(ExceCostSummaryBillPlugin.class);

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        String cacheId = this.getPageCache().get("cacheId");
        String process = this.getPageCache().get("processbar_key");
        // The stage percentage is applied only when present, and it must parse as an int.
        if (process != null && process.length() != 0) {
            int p = Integer.parseInt(process);
            progressEvent.setProgress(p);
        }

        if (!StringUtils.isEmpty(cacheId)) {
            try (AlgoContext ctx = Algo.newContext()) {
                // A cacheId that starts with the Exception class name carries an error text, not a
                // dataset id; it is rethrown so the catch block reports it.
                if (cacheId.startsWith(Exception.class.getName())) {
                    throw new KDBizException(cacheId);
                }
                // 处理进度条进度展示
                ProgressBar bar = this.getView().getControl("progressbarap");
                bar.stop();
                if (cacheId.startsWith(Exception.class.getName())) {
                    throw new KDBizException(cacheId);
                } else {
                    String sumType = this.getPageCache().get("sumType");
                    if (SumTypeEnum.DETAILED.getValue().equals(sumType)) {
                        logger.info("output cacheId is : " + cacheId);
                        progressEvent.setProgress(80);
                        bar.setPercent(80);
                        DataSet detailDataset = Algo.getCacheDataSet(cacheId).toDataSet(Algo.create(this.getClass().getName()), true);
                        int partitionSize = this.getModel().getDataEntity().getInt("partitionsize");
                        // A partition size of 0 means no row limit; otherwise only the first
                        // partitionSize rows are kept.
                        if (partitionSize != 0) {
                            detailDataset = detailDataset.top(partitionSize);
                        }
                        progressEvent.setProgress(90);
                        bar.setPercent(90);
                        this.loadDetailRowData(detailDataset.orderBy(new String[]{"calorg", "storageorgunit", "warehouse", "material"}));
                    } else if (SumTypeEnum.HUAFENYIJU.getValue().equals(sumType)) {

                        // Grouping keys are every entry property that is not an amount, quantity
                        // or long; balanceids is dropped from them.
                        Set<String> allField = new HashSet<>(16);
                        MainEntityType entitytype = EntityMetadataCache.getDataEntityType("cal_excebalancesumlist");
                        EntryProp entryProp = (EntryProp) entitytype.getProperty("entryentity");
                        for (IDataEntityProperty pro : entryProp.getDynamicCollectionItemPropertyType().getProperties()) {
                            if (!(pro instanceof AmountProp) && !(pro instanceof QtyProp) && !(pro instanceof LongProp)) {
                                allField.add(pro.getName());
                            }
                        }
                        allField.remove("balanceids");

                        logger.info("output cacheId is : " + cacheId);
                        DataSet dataSet = Algo.getCacheDataSet(cacheId).toDataSet(Algo.create(this.getClass().getName()), true);
                        DataSet detailDataSet = dataSet.orderBy(new String[]{"calrangeid", "material"});
                        logger.info("dataSet out put is finished");
                        progressEvent.setProgress(80);
                        bar.setPercent(80);
                        List<DataSet> list = new ArrayList<>(16);
                        list.add(detailDataSet);
                        List<String> fields = new ArrayList<>(32);
                        fields.addAll(allField);
                        // The end quantity, end actual cost and margin are added after the key
                        // fields.
                        fields.add("periodendqty");
                        fields.add("periodendactualcost");
                        fields.add("margin");
                        this.loadGroupByRowData(list, fields);
                        progressEvent.setProgress(90);
                        bar.setPercent(90);
                    }
                }
            } catch (Exception e) {
                logger.info("exceCostSummaryBillPlugin after asynchronized error : ", e);
                String errorMsg = ResManager
                    .loadKDString("期末余额汇报表查询异常报错。", "ExceCostSummaryBillPlugin_31", "fi-cal-formplugin",
                        new Object[0]);
                String errorContent = e.getMessage();
                if (!StringUtils.isEmpty(errorContent)) {
                    // Messages longer than 250 characters are cut to their first 251 characters
                    // before being appended to the notification.
                    if (errorContent.length() > 250) {
                        errorContent = errorContent.substring(0, 251);
                    }
                }
                this.getView().showErrorNotification(errorMsg + errorContent);
                ProgressBar bar = this.getView().getControl("progressbarap");
                bar.stop();
            } finally {
                // Both keys are cleared whatever the outcome, so the next poll neither reloads the
                // same result nor repeats the error.
                this.getPageCache().remove("cacheId");
                this.getPageCache().remove("processbar_key");
                progressEvent.setProgress(100);
                if (progressEvent.getProgress() == 100) {
                    try {
                        // The full bar stays visible for one second before it is hidden.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        logger.error(e);
                    }
                    this.getView().setVisible(false, new String[]{"progressbarap"});
                }
            }
        }

    }
    /**
     * 处理进度条
     */
    public void setProgress(int process) {
        // 当前进度
        ProgressBar bar = this.getView().getControl("progressbarap");
        bar.setPercent(process);
    }

    /**
     * Builds the detail rows: balances left-joined to cost adjustments and filtered by export
     * flag. It writes stage percentages 15, 25, 50 and 75 to the page cache for onProgress.
     */
    private DataSetX getDetailDataSetX(QFilter[] filters, String sumType, List<Object> container, JobSession session, Long costAccountId) {
        DataSetX balanceDatasetX;
        DataSetX detailDatasetX;
        boolean costElementByCostAccount = false;
        boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
        DynamicObject accountDyc = (DynamicObject) this.getModel().getValue("costaccountfilter");
        //根据核算账簿判断是否按核算要素汇总
        if (isNewBalance && accountDyc != null) {
            costElementByCostAccount = ParamsHelper.getCostElementByCostAccount((Long) accountDyc.getPkValue());
        }
        DynamicObject periodObject = this.getModel().getDataEntity().getDynamicObject("periodfilter");
        int period = periodObject.getInt("periodyear") * 100 + periodObject.getInt("periodnumber");
        this.getPageCache().put("processbar_key", "15");
        // Only DETAILED and HUAFENYIJU read balances; other sum types get a one-column id set
        // queried from cal_balance instead.
        if (SumTypeEnum.DETAILED.getValue().equals(sumType) || SumTypeEnum.HUAFENYIJU.getValue().equals(sumType)) {
            balanceDatasetX = buildBalanceDataXNew(filters, sumType, session, container, costElementByCostAccount);
        } else {
            balanceDatasetX = getDefaultEmptyDataSetX(session);
        }
        this.getPageCache().put("processbar_key", "25");
        //查询成本调整数据
        Set<String> dimList = ExceCostHelper.getBalDimFields(sumType ,true);
        DataSetX costAdjustDataSetx = session.fromInput(createBalCostAdjustDataNew(costElementByCostAccount ,dimList,filters));
        this.getPageCache().put("processbar_key", "50");

        // 余额按维度左关联成本调整数据
        JoinDataSetX joinDataSetX = balanceDatasetX.leftJoin(costAdjustDataSetx);
        // Rows are joined on every dimension field. Balance rows with no matching adjustment keep
        // null adjustment columns.
        for (String dim : dimList) {
            joinDataSetX.on(dim, dim);
        }
        joinDataSetX = joinDataSetX.select(balanceDatasetX.getRowMeta().getFieldNames(), new String[]{"costadjustbillid", "costadjustbillno", "exportflag", "exportflagbak","margin"});
        //余额字段 + 调整单字段分组汇总差异
        detailDatasetX = joinDataSetX.groupBy(ArrayUtils
                .concatAll(balanceDatasetX.getRowMeta().getFieldNames(),
                        new String[]{"costadjustbillid", "costadjustbillno", "exportflag", "exportflagbak"}))
                .sum("margin");

        List<Field> billnos = new ArrayList<>(16);
        List<Object> billnosValue = new ArrayList<>(16);
        // The empty costadjustbillids columns must exist before the element regrouping, which
        // groups on them.
        billnos.add(new Field("costadjustbillids", DataType.StringType));
        billnos.add(new Field("costadjustbillids_tag", DataType.StringType));
        billnosValue.add("");
        billnosValue.add("");
        detailDatasetX = detailDatasetX.addFields(billnos.toArray(new Field[0]), billnosValue.toArray());

        boolean balCompress = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_BAL_DATA_COMPRESSION);
        // This first filter runs only on the old balance model or when balance compression is off.
        if (!isNewBalance || !balCompress ) {
            detailDatasetX = detailDatasetX.filter(new ExceCostSummaryFilterFunction(detailDatasetX.getRowMeta(), false ,
                    this.getModel().getDataEntity().getBoolean("isexcedata")));
        }

        // 按核算要素汇总时去掉成本要素维度重新分组
        if (costElementByCostAccount) {
            List<String> balanceList = new ArrayList<>(Arrays.asList(balanceDatasetX.getRowMeta().getFieldNames()));
            balanceList.retainAll(dimList);
            String[] dimFields = balanceList.toArray(new String[balanceList.size()]);
            Set<String> filedNameSet = Arrays.stream(detailDatasetX.getRowMeta().getFieldNames()).collect(Collectors.toSet());
            // The temp tag is added only if absent, so addFields never gets a duplicate column.
            if (!filedNameSet.contains("balanceids_tag_tmp")) {
                List<Field> fields = new ArrayList<>(16);
                List<Object> values = new ArrayList<>(16);
                fields.add(new Field("balanceids_tag_tmp", DataType.StringType));
                values.add("");
                detailDatasetX = detailDatasetX.addFields(fields.toArray(new Field[0]), values.toArray());
            }
            Set<String> dims = Stream.of(dimFields).collect(Collectors.toSet());
            // Dropping cost element and sub-element lets per-element rows merge into one row per
            // accounting-book dimension set.
            dims.remove("costelement");
            dims.remove("costsubelement");
            dimFields = dims.toArray(new String[0]);

            detailDatasetX = detailDatasetX.groupBy(ArrayUtils.concatAll(dimFields,
                    new String[][]{{"costadjustbillid", "costadjustbillno", "costadjustbillids", "costadjustbillids_tag", "exportflag", "exportflagbak"}}))
                    .reduceGroup(new ExceCostDetailGroupFunction(detailDatasetX.getRowMeta()));
            //明细汇总时补充余额标记字段
            if (SumTypeEnum.DETAILED.getValue().equals(sumType)) {
                List<Field> fields = new ArrayList<>(16);
                List<Object> values = new ArrayList<>(16);
                fields.add(new Field("balanceids_tag", DataType.StringType));
                values.add("");
                detailDatasetX = detailDatasetX.addFields(fields.toArray(new Field[0]), values.toArray());
                detailDatasetX = detailDatasetX.map(new ExceCostDetailFieldFunction(detailDatasetX.getRowMeta()));
            }
        }

        detailDatasetX = detailDatasetX.filter(new ExceCostSummaryFilterFunction(detailDatasetX.getRowMeta(), costElementByCostAccount ,
                this.getModel().getDataEntity().getBoolean("isexcedata")));

        //按导出标记过滤
        this.getPageCache().put("processbar_key", "75");
        String isExportBill = (String) this.getModel().getValue("isexportbill");
        // Option B also keeps rows with no export flag. C, D and E keep exact matches only, and
        // any other value applies no filter.
        if("B".equals(isExportBill)){
            detailDatasetX = detailDatasetX.filter("exportflag = null or exportflag = 'B'");
        }else if("C".equals(isExportBill)){
            detailDatasetX = detailDatasetX.filter("exportflag = 'C'");
        }else if("D".equals(isExportBill)){
            detailDatasetX = detailDatasetX.filter("exportflag = 'D'");
        }else if("E".equals(isExportBill)){
            detailDatasetX = detailDatasetX.filter("exportflag = 'E'");
        }
        return detailDatasetX;
    }

    private DataSetX getDefaultEmptyDataSetX( JobSession session){
        ArrayList<Input> inputList = new ArrayList<>();
        DataSet defaultEmptyDataSetX =
                QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_balance", "id", new QFilter[]{new QFilter("id" ,"=" ,0)}, "");
        inputList.add(new DataSetInput(defaultEmptyDataSetX));
        DataSetX balanceDatasetX = session.fromInput(inputList.toArray(new Input[0]));
        return balanceDatasetX;
    }

    /**
     * Distinct materials are read from the balance table using only filters[0], then split into id
     * batches of getBatchSize().
     */
    private DataSetX buildBalanceDataXNew(QFilter[] filters, String sumType, JobSession session,List<Object> container , boolean costElementByCostAccount){
        String balName = "cal_balance";
        boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
        if(isNewBalance) {
            balName = "cal_bal";
        }
        DataSet material =
                QueryServiceHelper.queryDataSet(this.getClass().getName(), balName, "material", new QFilter[]{filters[0]}, "").distinct();
        Map<Integer, Set<Long>> materialIdMap = new HashMap<>(16);
        int lot = 0;
        int size = getBatchSize();
        Set<Long> materialIdSet = new HashSet<>(16);
        for (Row row : material) {
            materialIdSet.add(row.getLong("material"));
            // Each full batch is copied under keys 1, 2, and so on. With size 5000 and 12000
            // materials, keys 1 and 2 hold 5000 each and key 3 holds 2000.
            if (materialIdSet.size() == size) {
                lot++;
                Set<Long> idSet = new HashSet<>(materialIdSet);
                materialIdMap.put(lot, idSet);
                materialIdSet.clear();
            }
        }
        // If no batch ever filled, all ids, possibly none, go under key 0. An exact multiple of
        // size leaves an empty set under the last key.
        if (lot == 0) {
            materialIdMap.put(lot, materialIdSet);
        }else {
            lot++;
            materialIdMap.put(lot, materialIdSet);
        }

        DataSetX balanceDatasetX = session.fromInput(createBalanceData(materialIdMap,container,filters, sumType, balName,costElementByCostAccount,isNewBalance));
        return balanceDatasetX;
    }

    /**
     * Defaults to 5000 unless the scm parameter exceCostSize has a row; its FVALUE must parse as
     * an int. A value of 0 or below never matches a set size, so all materials land in one batch.
     */
    private int getBatchSize() {
        DBRoute dbRoute = new DBRoute("scm");
        int defaultSize = 5000; // 默认值
        String strSql = "SELECT FVALUE FROM T_IM_INVDBPARAM WHERE FID = 1361471785928782848 AND FKEY = 'exceCostSize'";
        DataSet batSizeData = DB.queryDataSet("kd.fi.calx.mservice.DiffAllocServiceImpl.getBatchSize", dbRoute, strSql);
        Iterator<Row> it = batSizeData.iterator();
        if (it.hasNext()) {
            defaultSize = Integer.parseInt(it.next().get("FVALUE").toString());
        }
        return defaultSize;
    }

}
