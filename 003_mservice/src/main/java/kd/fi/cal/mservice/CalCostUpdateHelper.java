/*
 * Turns a set of standard-price changes for materials into saved and audited cost update
 * application bills. The constructor stores the cost type and the change maps. updateCost builds a
 * filter for each map, reads the open-period inventory balances of those materials for every
 * cost-type-org row active now, and drops balance groups whose total quantity is zero. It then
 * prices each remaining balance row at the old and new unit cost and collects the nonzero
 * differences into bills, opened by createNewBill and capped at a per-org entry count. It saves
 * all bills and audits them in one transaction. The result is reported in a map.
 */
package kd.fi.cal.mservice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.param.AppParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.balance.BalanceDimFieldParser;
import kd.fi.cal.business.balance.BalanceUncompressHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.BillNoHelper;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CostUpdateApplyBillAuditHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.helper.WriteLogHelper;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.common.util.DateUtils;

/**
 * One instance serves one cost type and one set of change maps; updateCost writes the fields i,
 * srcbillid and bookdate, and createNewBill reads them.
 */
public class CalCostUpdateHelper {
    private static final Log logger = LogFactory.getLog(CalCostUpdateHelper.class);
    /**
     * Matched against the costtype field of cal_bd_costtypeorg to pick the accounts and orgs whose
     * balances are read.
     */
    private Long costTypeId = 0L;
    /**
     * Each map holds materialid, oldprice, newprice and optionally effectdate, updatebillid,
     * elementid, subelementid, matverisoinid, auxpropid, plus any other keys that are used
     * directly as balance filter fields.
     */
    private Set<Map<String, Object>> maps = null;
    /**
     * Chooses between the cal_bal entity with its _bal fields and cal_balance_subentity with its
     * sub-entry fields.
     */
    private boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
    /**
     * Suffix counter for fallback bill numbers; reset to 0 at the start of each updateCost.
     */
    private int i = 0;
    /**
     * Written into every new bill as srcbillid; taken from the last map that carries an
     * updatebillid.
     */
    private Long  srcbillid = 0L;
    /**
     * Used as both bizdate and bookdate of every bill; it is not cleared between calls, so a value
     * from an earlier call stays unless a map supplies effectdate.
     */
    private Date bookdate = null;
    public CalCostUpdateHelper( Long costTypeId, Set<Map<String, Object>> maps){
        this.costTypeId = costTypeId;
        this.maps = maps;
        logger.info("标准成本更新服务传入参数成本类型："+costTypeId +"maps:"+maps);
    }

    /**
     * Returns result "1" when bills were saved and audited or when nothing matched, and "0" with
     * msg when saving or auditing threw.
     */
    public Map<String, Object> updateCost(){
        i = 0;
        String result = "1";
        String msg = "";
        // Keyed by the string form of each map's QFilter, so two maps that yield the same filter
        // share one key and the later map's prices win.
        Set<String> filters = new HashSet<>(maps.size());
        Set<Object> materials = new HashSet<>(maps.size());
        Map<String, BigDecimal> oldPriceMap = new HashMap<>(maps.size());
        Map<String, BigDecimal> newPriceMap = new HashMap<>(maps.size());
        Map<String,Object> resultMap = new HashMap<>();
        for (Map<String, Object> map : maps) {
            WriteLogHelper.writeInfoLog(logger,"CalCostUpdateHelper map：" + map);
            Object material = map.get("materialid");
            // Every other non-null key narrows this material filter; its string form later serves
            // as the where clause that picks the balance rows for this price change.
            QFilter q = new QFilter("material", "=", material);
            for (Map.Entry<String, Object> entryValue : map.entrySet()) {
                String key = entryValue.getKey();
                Object value = entryValue.getValue();
                if ("materialid".equals(key)) {
                    continue;
                }
                if (null == value) {
                    continue;
                }
                // These keys carry prices, dates and the source bill and are read after the loop,
                // so they must not become filter conditions.
                if ("oldprice".equals(key)) {
                } else if ("newprice".equals(key)) {
                } else if ("effectdate".equals(key)) {
                }else if("updatebillid".equals(key)){
                } else if ("elementid".equals(key)) {
                    q.and("costelement","=",value);
                } else if ("subelementid".equals(key)) {
                    q.and("costsubelement","=",value);
                } else if ("matverisoinid".equals(key)) {
                    // A version or auxiliary property of 0L means none was given, so no condition
                    // is added for it.
                    if(!value.equals(0L)){
                        q.and("mversion", "=", value);
                    }
                } else if ("auxpropid".equals(key)) {
                    if(!value.equals(0L)){
                        q.and("assist", "=", value);
                    }
                } else {
                    // Generic keys: a Long of 0 or a value whose string form is empty adds no
                    // condition; anything else must be a balance field name.
                    if(value instanceof Long){
                        if(!value.equals(0L)){
                            q.and(key, "=", value);
                        }
                    }else {
                        if (!StringUtils.isEmpty(String.valueOf(value))) {
                            q.and(key, "=", value);
                        }
                    }
                }
            }
            String key = q.toString();
            WriteLogHelper.writeInfoLog(logger,"CalCostUpdateHelper updateCost key：" + key);
            filters.add(key);
            materials.add(material);
            // The casts require BigDecimal prices; a null price throws later in multiply once a
            // balance row matches its filter.
            oldPriceMap.put(key, (BigDecimal)map.get("oldprice"));
            newPriceMap.put(key, (BigDecimal)map.get("newprice"));
            // The source bill id may come as a String or a Long; other types leave srcbillid
            // unchanged.
            Object updateBillId = map.get("updatebillid");
            if(updateBillId instanceof String){
                 srcbillid = Long.valueOf((String)updateBillId);
            }else if(updateBillId instanceof Long){
                 srcbillid = (Long)updateBillId;
            }
            // Truncated to the start of the day; with several maps the last non-null effectdate
            // wins.
            Date effectdate =(Date) map.get("effectdate");
            if(effectdate !=null){
                bookdate = DateUtils.getDayStartTime(effectdate);
            }
        }
        if(bookdate == null){
            bookdate = DateUtils.getDayStartTime(TimeServiceHelper.now());
        }
        // Starts from the configured balance dimensions and adds id, calorg and baseunit, which
        // the bill lines and checks below read.
        Set<String> balanceDimSet = new BalanceDimFieldParser().getBalanceFields(false, false);
        balanceDimSet.add("calorg");
        balanceDimSet.add("id");
        balanceDimSet.add("baseunit");
        // Element fields are removed here because the select suffix adds them with aliases that
        // differ between the two balance models.
        balanceDimSet.remove("costelement");
        balanceDimSet.remove("costsubelement");
        String entityName = "cal_balance_subentity";
        // Aliases give both models the same column names: currency, amtprecision, periodendqty,
        // costelement, costsubelement and periodendstandardcost.
        String selectFields = ",calpolicy.currency as currency,calpolicy.currency.amtprecision as amtprecision,periodendqty,entryentity.costelement as costelement,entryentity.costsubelement as costsubelement,entryentity.sub_periodendstandardcost as periodendstandardcost";
        if (isNewBalance) {
            entityName = "cal_bal";
            selectFields="," + "calpolicy.currency as currency,calpolicy.currency.amtprecision as amtprecision,baseqty_bal as periodendqty,costelement,costsubelement,standardcost_bal as periodendstandardcost";
        }
        selectFields = String.join(",", balanceDimSet) + selectFields;
        QFilter baseFilter = new QFilter("material", "in", materials);
        // An end period of 999999 selects the balance rows that are still open, not closed past
        // periods.
        baseFilter.and("endperiod", "=", Integer.valueOf(999999));
        boolean balCompress = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_BAL_DATA_COMPRESSION);
        List<QFilter> ql = null;
        // With compressed new balances the nonzero-quantity condition cannot go into the query, so
        // it is applied after uncompressing; ql collects one query filter per cost-type-org row
        // instead.
        if (isNewBalance) {
            if(!balCompress){
                baseFilter.and("baseqty_bal", "!=", Integer.valueOf(0));
            } else{
                ql = new ArrayList<>();
            }
        }else{
            baseFilter.and("periodendqty", "!=", Integer.valueOf(0));
        }
        // Only D account type rows whose inventory type forwards amounts are priced.
        baseFilter.and("accounttype", "=", "D");
        baseFilter.and("invtype.isforwardamount", "=", Boolean.valueOf(true));
        Date nowTime = TimeServiceHelper.now();
        List<OrmInput> billIOs = null;
        // Keeps cost-type-org rows of this cost type with bizstatus "1" whose validity window
        // contains now; no match skips everything and returns result "1".
        QFilter costtypeorgFilter = new QFilter("costtype", "=", costTypeId);
        costtypeorgFilter.and("bizstatus", "=", "1");
        costtypeorgFilter.and("effectdate","<=",nowTime);
        costtypeorgFilter.and("invaliddate",">",nowTime);
        DynamicObject[] infos = BusinessDataServiceHelper.load("cal_bd_costtypeorg", "costaccount,calorg,storageorgunit", costtypeorgFilter.toArray());
        if ( null != infos && infos.length > 0) {
            billIOs = new ArrayList<>(infos.length);
            List<String> balanceSplitFilters = new ArrayList<String>(4);
            List<Set<String>> diffalloccolsList = new ArrayList<>(4);
            // Each row adds one query filter, one split filter and one grouping column set; the
            // split filters and column sets share an index, which pairs them up after the split.
            for (DynamicObject info : infos) {
                DynamicObject costaccount = info.getDynamicObject("costaccount");
                DynamicObject calorg = info.getDynamicObject("calorg");
                QFilter infoQFilter = new QFilter("costaccount", "=", costaccount.getPkValue());
                QFilter balanceSplitFilter = new QFilter("costaccount", "=", costaccount.getPkValue());
                Long calorgid = calorg.getLong("id");
                // Under multi-factory accounting the rows are limited by storage org instead of
                // accounting org, and the split filter gets the same storage org so split results
                // match query results.
                boolean multifactoryaccountFlag = ParamsHelper.getMultifactoryaccountByCalOrg(calorgid);
                if(!multifactoryaccountFlag){
                    infoQFilter.and("calorg", "=", calorg.getPkValue());
                }else {
                    DynamicObject storageorg = info.getDynamicObject("storageorgunit");
                    if(storageorg !=null){
                        infoQFilter.and("storageorgunit", "=", storageorg.getPkValue());
                        balanceSplitFilter.and("storageorgunit", "=", storageorg.getPkValue());
                    }
                }
                balanceSplitFilters.add(balanceSplitFilter.toString());
                // Extra grouping columns come from the accounting org's comma-separated
                // diffalloccols parameter; empty pieces are skipped, and calorg and material are
                // always included.
                Object diffalloccols = ParamsHelper.getAppParam(calorg.getLong("id"),"diffalloccols");
                Set<String> diffalloccolSet = new HashSet<String>(4);
                diffalloccolSet.add("calorg");
                diffalloccolSet.add("material");
                if(diffalloccols!=null && StringUtils.isNotEmpty(diffalloccols.toString())){
                    for (String s : diffalloccols.toString().split(",")) {
                        if(StringUtils.isNotEmpty(s)){
                            diffalloccolSet.add(s);
                        }
                    }
                }
                diffalloccolsList.add(diffalloccolSet);
                // Each account or org filter also carries every base condition.
                infoQFilter.and(baseFilter);
                if (isNewBalance && balCompress) {
                    if(ql != null){
                        ql.add(infoQFilter);
                    }
                }else{
                    OrmInput billIO = new OrmInput(this.getClass().getName(), entityName, selectFields, new QFilter[] { infoQFilter });
                    billIOs.add(billIO);
                }
            }
            DataSet balanceDataSet ;
            if (isNewBalance && balCompress) {
                List<String> otherFields = new ArrayList<String>();
                otherFields.add("calpolicy.currency");
                otherFields.add("calpolicy.currency.amtprecision");
                otherFields.add("costelement");
                otherFields.add("costsubelement");
                // The uncompressed detail rows get the nonzero-quantity condition here and are
                // projected to the same select fields as the uncompressed path.
                balanceDataSet = BalanceUncompressHelper.getBalancDataSetDetail(false,true,otherFields, ql).where(new QFilter("baseqty_bal", "!=", 0).toString()).select(selectFields);
            }else {
                Algo algo = Algo.create(this.getClass().getName());
                balanceDataSet = algo.createDataSet(billIOs.toArray(new OrmInput[billIOs.size()]));
            }
            // splitByFilter is given one filter per cost-type-org row; split i is then handled
            // with the grouping columns at index i.
            DataSet[] dataSets = balanceDataSet.splitByFilter(balanceSplitFilters.toArray(new String[0]), false);
            DataSet firstDataSet = null;
            List<DataSet> dataSetList = new ArrayList<>(4);
            // This local i shadows the field used for bill numbers; the field is not touched in
            // this loop.
            for(int i=0;i<dataSets.length;i++){
                DataSet dataSet = dataSets[i];
                Set<String> diffalloccolSet = diffalloccolsList.get(i);
                // Sums periodendqty per grouping key into zeroline and keeps only keys whose total
                // is exactly 0, for example +5 and -5 in two warehouses of the same material and
                // org.
                DataSet dataSetCopy = dataSet.copy().groupBy(diffalloccolSet.toArray(new String[0])).sum("periodendqty", "zeroline").finish();
                dataSetCopy = dataSetCopy.where("zeroline = 0");
                JoinDataSet joinDataSet = dataSet.join(dataSetCopy, JoinType.LEFT);
                for (String s : diffalloccolSet) {
                    joinDataSet.on(s,s);
                }
                // The left join with the zero-total keys followed by "zeroline is null" keeps only
                // rows whose group does not net to zero, and the select restores the original
                // columns.
                dataSet = joinDataSet.select(dataSet.getRowMeta().getFieldNames(), new String[]{"zeroline"}).finish().where("zeroline is null");
                if(firstDataSet == null){
                    firstDataSet = dataSet;
                }else {
                    dataSetList.add(dataSet);
                }
            }
            // No split means no cost-type-org row, so there is nothing to update.
            if(null == firstDataSet){
                resultMap.put("result", "1");
                return resultMap;
            }
            if(dataSetList.isEmpty()){
                balanceDataSet = firstDataSet;
            }else{
                balanceDataSet = firstDataSet.union(dataSetList.toArray(new DataSet[0]));
            }
            // Scans a copy for row ids only to detect an empty result; copies are used because a
            // DataSet can be iterated once.
            Set<Object> balIds = new HashSet<>();
            DataSet tempDataSet = balanceDataSet.copy();
            for (Row row : tempDataSet) {
                balIds.add(row.get("id"));
            }
            if(balIds.isEmpty()){
                resultMap.put("result", "1");
                return resultMap;
            }
            // One bill header group per accounting org, cost account, currency and amount
            // precision; the precision is used to round the line amounts.
            DataSet headDataSet = balanceDataSet.copy().groupBy(new String[] { "calorg", "costaccount","currency","amtprecision" }).finish();
            Set<DynamicObject> costUpadateApplyBills = new HashSet<DynamicObject>();
            for (Row row : headDataSet) {
                Long calorg = Long.valueOf(row.getString("calorg"));
                AppParam appParam = new AppParam("/KIUHEXROK3D", calorg);
                appParam.setViewType(OrgViewTypeEnum.IS_ACCOUNTING.getViewType());
                // maxnumberentries of the org's accounting view caps the lines per bill; when a
                // bill is full, a new one is opened with the same header.
                int size = (int)SystemParamServiceHelper.loadAppParameterFromCache(appParam,"maxnumberentries");
                Object costaccount = row.get("costaccount");
                int amtprecision = row.getInteger("amtprecision");
                DynamicObject costUpdateApplyBill = createNewBill(row);
                DynamicObjectCollection entry = costUpdateApplyBill.getDynamicObjectCollection("entryentity");
                // Rows are limited by cost account only, then each price change's filter string
                // picks its own rows.
                tempDataSet = balanceDataSet.copy().where("costaccount==" + costaccount.toString());
                for (String filter : filters) {
                    DataSet entryDataset = tempDataSet.copy().where(filter);
                    BigDecimal oldPrice = oldPriceMap.get(filter);
                    BigDecimal newPrice = newPriceMap.get(filter);
                    for (Row entryRow : entryDataset) {
                        // Checked before a line is added, so no bill holds more than size lines; a
                        // full bill is queued even if no further line follows.
                        if (entry.size() >= size) {
                            costUpadateApplyBills.add(costUpdateApplyBill);
                            costUpdateApplyBill = createNewBill(row);
                            entry = costUpdateApplyBill.getDynamicObjectCollection("entryentity");
                        }
                        BigDecimal qty = entryRow.getBigDecimal("periodendqty");
                        // Example with precision 2: qty 3 at old price 1.005 gives 3.015, rounded
                        // HALF_UP to 3.02; new price 1.2 gives 3.60, so costdiff is 0.58.
                        BigDecimal oldAmt = qty.multiply(oldPrice).setScale(amtprecision,RoundingMode.HALF_UP);
                        BigDecimal newAmt = qty.multiply(newPrice).setScale(amtprecision,RoundingMode.HALF_UP);
                        BigDecimal costdiff = newAmt.subtract(oldAmt);
                        // Rows whose rounded old and new amounts are equal add no line.
                        if(costdiff.compareTo(BigDecimal.ZERO)==0){
                            continue;
                        }
                        DynamicObject entryInfo = entry.addNew();
                        // Set after addNew, so seq runs 1, 2, 3 within each bill.
                        entryInfo.set("seq", entry.size());
                        entryInfo.set("storageorgunit", entryRow.get("storageorgunit"));
                        entryInfo.set("material", entryRow.get("material"));
                        entryInfo.set("mversion", entryRow.get("mversion"));
                        entryInfo.set("assist", entryRow.get("assist"));
                        entryInfo.set("lot", entryRow.get("lot"));
                        entryInfo.set("baseunit", entryRow.get("baseunit"));
                        entryInfo.set("baseqty", qty);
                        entryInfo.set("unitcost", oldPrice);
                        entryInfo.set("cost", oldAmt);
                        entryInfo.set("newunitcost", newPrice);
                        entryInfo.set("newcost", newAmt);
                        entryInfo.set("costdiff", costdiff);
                        entryInfo.set("ownertype", entryRow.get("ownertype"));
                        entryInfo.set("owner", entryRow.get("owner"));
                        entryInfo.set("project", entryRow.get("project"));
                        entryInfo.set("configuredcode", entryRow.get("configuredcode"));
                        entryInfo.set("warehouse", (entryRow.get("warehouse")));
                        entryInfo.set("location", entryRow.get("location"));
                        entryInfo.set("tracknumber", entryRow.get("tracknumber"));
                        entryInfo.set("invtype", entryRow.get("invtype"));
                        entryInfo.set("invstatus", entryRow.get("invstatus"));
                        entryInfo.set("costelement", entryRow.get("costelement"));
                        entryInfo.set("costsubelement", entryRow.get("costsubelement"));
                    }
                }
                // The last open bill of a group is queued only if it has lines; a bill with none
                // is never saved.
                if (entry.size() > 0) {
                    costUpadateApplyBills.add(costUpdateApplyBill);
                }
            }
            if ( !costUpadateApplyBills.isEmpty()) {
                // Saving and auditing run in one required transaction, so a failure in either
                // rolls back all bills of this call.
                try (TXHandle h = TX.required()) {
                    try {
                        DynamicObject[] bills = (DynamicObject[]) SaveServiceHelper.save(costUpadateApplyBills.toArray(new DynamicObject[0]));
                        Set<Object> billids = new HashSet<>(bills.length);
                        for (DynamicObject dynamicObject : bills) {
                            billids.add(dynamicObject.getPkValue());
                        }
                        MainEntityType updateApplyEntityType = MetadataServiceHelper.getDataEntityType("cal_costupdateapplybill");
                        // Bills are reloaded by primary key with the full cal_costupdateapplybill
                        // type before being passed to the audit helper.
                        bills = BusinessDataServiceHelper.load(billids.toArray(), updateApplyEntityType);
                        new CostUpdateApplyBillAuditHelper().exeAudit(bills);
                    } catch (Exception ex) {
                        result = "0";
                        logger.error("成本更新失败", ex);
                        h.markRollback();
                        msg = CommonUtils.getLogMessage(ex,240);
                    }
                }
            }
            resultMap.put("result",result);
            resultMap.put("msg",msg);
            return resultMap;
        }
        // Reached only when no cost-type-org row is active now.
        resultMap.put("result", "1");
        return resultMap;
    }

    /**
     * Builds an unsaved bill header from a head row's calorg, costaccount and currency plus the
     * bookdate and srcbillid fields set by updateCost; entries are added by the caller.
     */
    private DynamicObject createNewBill(Row row) {
        Object calorg = row.get("calorg");
        Object costaccount = row.get("costaccount");
        Object currency = row.get("currency");
        String billNo = new BillNoHelper().getBillNo("cal_costupdateapplybill");
        // Fallback number: "CBGXSQ", the current milliseconds without the first two digits, then
        // the running counter, so bills created in the same millisecond still differ.
        if (StringUtils.isEmpty(billNo)){
            billNo = "CBGXSQ" + String.valueOf(System.currentTimeMillis()).substring(2) + i++;
        }
        DynamicObject costUpdateApplyBill = BusinessDataServiceHelper.newDynamicObject("cal_costupdateapplybill");
        costUpdateApplyBill.set("billno", billNo);
        costUpdateApplyBill.set("bizdate", bookdate);
        costUpdateApplyBill.set("bookdate", bookdate);
        costUpdateApplyBill.set("calorg", calorg);
        costUpdateApplyBill.set("costaccount", costaccount);
        costUpdateApplyBill.set("currency", currency);
        costUpdateApplyBill.set("billstatus", "C");
        costUpdateApplyBill.set("srcsys", "B");
        costUpdateApplyBill.set("sumtype", "A");
        // Creator, modifier and auditor are all the current request user, with the current time as
        // their timestamps.
        costUpdateApplyBill.set("creator", RequestContext.get().getUserId());
        costUpdateApplyBill.set("createtime", TimeServiceHelper.now());
        costUpdateApplyBill.set("modifier", RequestContext.get().getUserId());
        costUpdateApplyBill.set("modifytime", TimeServiceHelper.now());
        costUpdateApplyBill.set("auditor", RequestContext.get().getUserId());
        costUpdateApplyBill.set("auditdate", TimeServiceHelper.now());
        costUpdateApplyBill.set("srcbillentity","cad_costupdateestablished");
        costUpdateApplyBill.set("srcbillid",srcbillid);
        return costUpdateApplyBill;
    }
}
