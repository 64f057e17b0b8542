/*
 * Drives a batch resynchronisation between source business bills and cost records. An
 * organisation, a date range, bill numbers, materials, source bill types and a batch size are read
 * from the form model. The OK button first unaudits audited cost records whose source bill is no
 * longer audited. It then audits audited source bills that still lack an audited cost record, and
 * next runs material write-off, OverWfAutoUnWfHelper.autoUnWf and the payable and receivable
 * verify-record sync. The write-off button runs only the verify-record sync, and the write-date
 * button resets write-off periods on cost records; each step rebuilds its filters from the current
 * form values.
 */
package kd.fi.cal.formplugin.setting;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.form.control.Button;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.process.inner.OverWfAutoUnWfHelper;
import kd.fi.cal.business.service.CalProcessReExcuteHandle;
import kd.fi.cal.business.wf.WfHelper;
import kd.fi.cal.chargeoff.CalChargeOffHelper;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.SyncSimpleDycHelper;
import kd.fi.cal.common.log.CalLogInfo;
import kd.fi.cal.common.log.CalLogUtils;

/**
 * Form plugin wiring the buttons and the source-bill picker; all working values live in the form
 * model and the class keeps no state besides the logger.
 */
public class CalBatchSyncFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    private static final Log logger = LogFactory.getLog(CalBatchSyncFormPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        // These four keys match the branches in click; a button not registered here never reaches
        // click.
        this.addClickListeners("btnok", "btncancel", "btnwriteoff", "btnwritedate");
        // Only the source-bill multi-picker gets a pre-selection filter, applied in
        // beforeF7Select.
        this.addF7Listener(this, "bizentityobjects");
    }

    @Override
    public void click(EventObject evt) {
        if (evt.getSource() instanceof Button) {
            if ("btncancel".equals(((Button)evt.getSource()).getKey())) {
                this.getView().close();
            } else if ("btnok".equals(((Button)evt.getSource()).getKey())) {
                // The business log is written after excute returns, including when excute stopped
                // early at a validation message.
                excute();
                String opName = ResManager.loadKDString("批量同步","CalBatchSyncFormPlugin_2", "fi-cal-formplugin");
                recordOpLog(opName);
            } else if ("btnwriteoff".equals(((Button)evt.getSource()).getKey())) {
                excute4WriteOff(false);
                String opName = ResManager.loadKDString("核销记录同步","CalBatchSyncFormPlugin_3", "fi-cal-formplugin");
                recordOpLog(opName);
            } else if("btnwritedate".equals(((Button)evt.getSource()).getKey())){
                // The write-date repair writes no business log.
                excute4WriteDate();
            }
        }
    }

    private void excute(){
        DynamicObjectCollection entityObjects = (DynamicObjectCollection) this.getModel().getValue("bizentityobjects");
        // Collects the numbers of the chosen source bill entities; an empty selection later means
        // every entity that has a material mapping rule.
        Set<String> selEntitys = new HashSet<>(entityObjects.size());
        if(entityObjects.size()>0){
            for (DynamicObject entityObject : entityObjects) {
                selEntitys.add(entityObject.getDynamicObject("fbasedataid").getString("number"));
            }
        }
        DynamicObject org = (DynamicObject) this.getModel().getDataEntity().get("org");
        Object dateStart = this.getModel().getDataEntity().get("daterange_startdate");
        Object dateEnd = this.getModel().getDataEntity().get("daterange_enddate");
        // Only the end date is required; a missing start date leaves the range open below.
        if(dateEnd == null){
            this.getView().showErrorNotification(ResManager.loadKDString("请选择日期范围。", "CalBatchSyncFormPlugin_0",
                    "fi-cal-formplugin"));
            return;
        }

        Map<String,Set<String>> billEntityMatFieldsMap = getEntityMatFieldsMap(selEntitys);
        if(billEntityMatFieldsMap.size() == 0){
            this.getView().showErrorNotification(ResManager.loadKDString("没有配置任何单据的映射关系。", "CalBatchSyncFormPlugin_1",
                    "fi-cal-formplugin"));
            return;
        }
        // The free-text field takes precedence over the tag field, and either is split on
        // whitespace or line breaks, so "A01 A02" plus a new line and "A03" yields three bill
        // numbers.
        String billNoStr = (String) this.getModel().getValue("billnos");
        if(StringUtils.isEmpty(billNoStr)){
            billNoStr = (String) this.getModel().getValue("billnos_tag");
        }
        Set<String> billNos = new HashSet<>(16);
        if(StringUtils.isNotEmpty(billNoStr)){
            billNos.addAll(Arrays.asList(billNoStr.split("\\s+|[\\r\\n]+")));
        }
        DynamicObjectCollection materialDycs = (DynamicObjectCollection) this.getModel().getValue("mulmaterials");
        Set<Long> matIds  = new HashSet<>(materialDycs.size());
        if(materialDycs.size() > 0){
            for (DynamicObject matDyc : materialDycs) {
                matIds.add(matDyc.getDynamicObject("fbasedataid").getLong("id"));
            }
        }
        // Page size for audit calls is 100 unless batchqty holds a positive value, so zero or an
        // empty field falls back to 100.
        int pageInt = 100;
        Integer batchQty = (Integer) this.getModel().getValue("batchqty");
        if(batchQty != null && batchQty > 0){
            pageInt = batchQty;
        }
        // Step one: audited cost records within the form's scope are the unaudit candidates; any
        // failure is logged and the remaining steps still run.
        QFilter neeUnAuditCostRecF = getCostRecF(org, dateStart, dateEnd, billNos, matIds);
        neeUnAuditCostRecF.and(new QFilter("billstatus","=","C"));
        try(AlgoContext context = Algo.newContext()){
            logger.error("批量同步-批量反审核开始");
            autoUnAudit(neeUnAuditCostRecF);
            logger.error("批量同步-批量反审核结束");
        }catch (Throwable th){
            logger.error("批量同步-批量反审核失败",th);
        }

        // Step two, per mapped source entity: find audited bills in scope that have no audited
        // cost record and audit them. Each entity gets its own algorithm context, and exceptions
        // here are not caught.
        for (Map.Entry<String, Set<String>> billEntityMatFields : billEntityMatFieldsMap.entrySet()) {
            try(AlgoContext context = Algo.newContext()){
            String entity = billEntityMatFields.getKey();
            QFilter fs = new QFilter("billstatus","in", new String[]{"C"});
            // Entities whose number contains im_mdc_ are further narrowed by the bill type's form
            // number, so only bills of that form are picked up.
            if(entity.contains("im_mdc_")){
                fs.and(new QFilter("billtype.billformid.number","=",entity));
            }
            if (org != null) {
                // The organisation filter uses the entity's declared main org field, falling back
                // to "org" when the metadata declares none.
                MainEntityType type = MetadataServiceHelper.getDataEntityType(entity);
                String mainOrgName = type.getMainOrg();
                if(StringUtils.isEmpty(mainOrgName)){
                    mainOrgName = "org";
                }
                fs.and(new QFilter(mainOrgName, "=", org.getPkValue()));
            }
            String bizDate = "biztime";
            // Bills that have a bookdate field are dated by it; all others by biztime.
            boolean containBookDate = EntityMetadataCache.getDataEntityType(entity).getProperties().containsKey("bookdate");
            if(containBookDate){
                bizDate = "bookdate";
            }
            if (dateStart != null) {
                fs.and(new QFilter(bizDate, ">=", dateStart));
            }
            if(dateEnd != null){
                fs.and(new QFilter(bizDate, "<=", dateEnd));
            }
            if(billNos.size() > 0){
                fs.and(new QFilter("billno","in",billNos));
            }
            DataSet allBizBillDs = null;
            // With materials chosen, one id query is run per mapped material field and the results
            // are unioned, since a bill may carry the material in any of those fields; the id set
            // built below removes repeated ids.
            if(matIds.size()>0){
                Set<String> matFields = billEntityMatFields.getValue();
                for (String matField : matFields) {
                    QFilter tmpf = new QFilter(matField,"in",matIds);
                    DataSet bizBillDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), entity,
                            "id", new QFilter[]{tmpf.and(fs)}, null);
                    allBizBillDs = allBizBillDs == null? bizBillDs : allBizBillDs.union(bizBillDs);
                }
            }else{
                DataSet billDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), entity,
                        "id", new QFilter[]{fs}, null);
                allBizBillDs = billDs;
            }

            // Audited cost records of this entity in the same scope; their bizbillid marks bills
            // that are already synced.
            QFilter costRecF = new QFilter("bizentityobject","=",entity);
            QFilter comCostRecF = getCostRecF(org, dateStart, dateEnd, billNos, matIds);
            costRecF.and(comCostRecF);
            costRecF.and(new QFilter("billstatus","=","C"));
            DataSet costRecDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),"cal_costrecord",
                    "bizbillid",costRecF.toArray(),null);
            // No query is built when materials were chosen but the entity has no mapped field, and
            // the entity is then skipped.
            if(allBizBillDs == null){
                continue;
            }
            // The left join keeps every bill; those left with a null bizbillid have no audited
            // cost record and are the ones to audit.
            allBizBillDs = allBizBillDs.leftJoin(costRecDs).on("id","bizbillid").select(new String[]{"id"},new String[]{"bizbillid"})
                    .finish().filter("bizbillid is null");
            Set<Long> needAuditBillIds = new HashSet<>(16);
            for (Row row : allBizBillDs) {
                Long billId = row.getLong("id");
                needAuditBillIds.add(billId);
                // Flushes every pageInt ids: with 100 and 250 bills, audit runs at 100 and at 200,
                // and the call after the loop sends the last 50.
                if(needAuditBillIds.size() >= pageInt){
                    audit(entity, needAuditBillIds);
                    needAuditBillIds = new HashSet<>(16);
                }
            }
            // Sends the remainder; audit returns at once on an empty set, as when the count is an
            // exact multiple of the page size.
            audit(entity, needAuditBillIds);
            }
        }
        //单据审核之后有生成成本记录的，可以进行自动核销。
        QFilter costRecF = getCostRecF(org, dateStart, dateEnd, billNos, matIds);
        // Step three reuses the scope filter limited to audited cost records, and each consumer
        // below receives its own copy of it.
        costRecF.and(new QFilter("billstatus","=","C"));
        try(AlgoContext context = Algo.newContext()){
            logger.error("批量同步-批量材料核销开始");
            new CalProcessReExcuteHandle().autoMatWriteOffBatchSyc(costRecF.copy());
        }catch (Throwable th){
            logger.error("批量同步-批量材料核销失败",th);
        }
        // Runs outside any catch, so an exception here skips the verify-record sync and leaves the
        // view open.
        new OverWfAutoUnWfHelper().autoUnWf(costRecF.copy());

        try{
            logger.error("批量同步-批量核销开始");
            // Passing true stops excute4WriteOff from closing the view, which happens once below.
            excute4WriteOff(true);
            logger.error("批量同步-批量核销结束");
        }catch (Throwable th){
            logger.error("批量同步-批量核销失败",th);
        }
        this.getView().returnDataToParent("btnok");
        this.getView().close();
    }

    /**
     * Finds audited cost records whose source bill is no longer an audited bill and unaudits those
     * cost records through the cost business service. It groups candidate bill ids by source
     * entity, asks each entity which of those ids are still audited, and keeps the cost records
     * left without a match.
     */
    private void autoUnAudit(QFilter neeUnAuditCostRecF) {
        DataSet srcCostRecDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),"cal_costrecord",
                "bizbillid,bizentityobject",neeUnAuditCostRecF.toArray(),null);
        Map<String,Set<Long>> entityBizBillIdsMap = new HashMap<>(16);
        // Iterates a copy so srcCostRecDs is still available for the join below.
        for (Row row : srcCostRecDs.copy()) {
            String bizEntity = row.getString("bizentityobject");
            Long bizBillId = row.getLong("bizbillid");
            Set<Long> bizBillIds = entityBizBillIdsMap.computeIfAbsent(bizEntity, k -> new HashSet<>(16));
            bizBillIds.add(bizBillId);
        }

        List<OrmInput> billOIs = new ArrayList<>(16);
        for (Map.Entry<String, Set<Long>> entry : entityBizBillIdsMap.entrySet()) {
            String entity = entry.getKey();
            Set<Long> bizBillIds = entry.getValue();
            // A row meta holding only the id column describes what each OrmInput returns.
            RowMeta rowMeta = ORM.create().createRowMeta(entity, "id");
            // 1.业务数据输入，待反审核数据中存在：数据已反审核、数据不存在的情况；以及状态为已审核时，存在数据正被操作的情况
            QFilter billIdF = new QFilter("id","in",bizBillIds );
            billIdF.and("billstatus","=","C");
            OrmInput billOI = new OrmInput(this.getClass().getName(), entity, "id",
                    billIdF.toArray(), rowMeta);
            billOIs.add(billOI);
        }
        // No candidate cost records means no entity inputs, and the combined dataset is never
        // built.
        if(billOIs.isEmpty()){
            logger.info("CalBatchSyncFormPlugin-autoUnAudit，自动反审核数据为空");
            return;
        }
        DataSet bizBillDs = Algo.create(this.getClass().getName()).createDataSet(billOIs.toArray(new OrmInput[0]));
        // Cost records whose bizbillid finds no audited bill get a null id and are kept; for
        // example, if bill 7 was unaudited or deleted, its cost records stay in the result.
        srcCostRecDs = srcCostRecDs.leftJoin(bizBillDs).on("bizbillid","id").select(new String[]{"bizbillid","bizentityobject"},new String[]{"id"})
                .finish().filter("id is null");
        Map<String,Set<Long>> needUnAuditEntityBillIdsMap = new HashMap<>(16);
        for (Row row : srcCostRecDs) {
            String bizEntity = row.getString("bizentityobject");
            Long bizBillId = row.getLong("bizbillid");
            Set<Long> bizBillIds = needUnAuditEntityBillIdsMap.computeIfAbsent(bizEntity, k -> new HashSet<>(16));
            bizBillIds.add(bizBillId);
        }
        for (Map.Entry<String, Set<Long>> entry : needUnAuditEntityBillIdsMap.entrySet()) {
            String entity = entry.getKey();
            Set<Long> bizBillIds = entry.getValue();
            // Unaudit is sent in chunks of 100 bill ids per service call, so 250 ids make calls of
            // 100, 100 and 50.
            Lists.partition(new ArrayList<>(bizBillIds),100).forEach(list->{
                List<DynamicObject> allBizBillDycs = new SyncSimpleDycHelper().buildDelBizBillDycsByCostRecord(entity,new HashSet<>(list));
                DispatchServiceHelper.invokeBizService("fi", "cal", "CalBizService", "doService", new Object[]{ActionEnum.UN_AUDIT.getValue(),null,allBizBillDycs.toArray(new DynamicObject[0])});
            });

        }
    }

    /**
     * Builds the cost-record scope filter from the form values, adding each criterion only when
     * present, so with no org, dates, bill numbers or materials it matches all cost records
     * through 1=1. The organisation is matched on storageorgunit and the dates on bookdate.
     */
    private QFilter getCostRecF(DynamicObject org, Object dateStart, Object dateEnd, Set<String> billNos,Set<Long> matIds) {
        QFilter costRecF = QFilter.of("1=1");
        if(org != null){
            costRecF.and(new QFilter("storageorgunit", "=", org.getPkValue()));
        }
        if(dateStart != null){
            costRecF.and(new QFilter("bookdate",">=",dateStart));
        }
        if(dateEnd != null){
            costRecF.and(new QFilter("bookdate","<=",dateEnd));
        }
        if(billNos.size()>0){
            costRecF.and(new QFilter("billnumber","in",billNos));
        }
        if(matIds.size()>0){
            costRecF.and(new QFilter("entry.material","in",matIds));
        }
        return costRecF;
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    /**
     * Registers the listener on each named control that resolves to a basedata field; a name with
     * no such control is skipped.
     */
    public void addF7Listener(BeforeF7SelectListener form, String... f7Name) {
        BasedataEdit f7 = null;
        int len = f7Name.length;
        for(int i = 0; i < len; ++i) {
            f7 = this.getControl(f7Name[i]);
            if (f7 != null) {
                f7.addBeforeF7SelectListener(form);
            }
        }
    }

    /**
     * Only the source-bill picker is filtered; any other picker opens unchanged.
     */
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if ("bizentityobjects".equals(key)) {
            beforeF7Select4BizEntity(e);
        }
    }

    /**
     * Limits the picker list to the source bills named by an enabled cost bill rule.
     */
    private void beforeF7Select4BizEntity(BeforeF7SelectEvent e) {
        Set<String> entityNumberSet = getAllEntityNumberSet();
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(new QFilter("number", "in", entityNumberSet));
    }

    /**
     * Collects source bill numbers from enabled rules; the try-with-resources block closes the
     * dataset once it has been read.
     */
    private Set<String> getAllEntityNumberSet() {
        QFilter fs = new QFilter("enable","=","1");
        Set<String> entityNumberSet = new HashSet<>();
        try(DataSet dataSet
                = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_calbillrule",
                "id,sourcebill.number", new QFilter[]{fs}, null)){
            for (Row row : dataSet) {
                entityNumberSet.add(row.getString("sourcebill.number"));
            }
        }

        return entityNumberSet;
    }

    /**
     * Maps each source bill entity to the full paths of the fields that rules map to the cost
     * field material, limited to the chosen entities when any were chosen. A field inside an entry
     * is prefixed with its entry names, and a trailing .masterid is removed for the lookup and
     * added back afterwards, so material.masterid in entry billentry becomes
     * billentry.material.masterid. An empty result makes excute stop with an error message.
     */
    private Map<String,Set<String>> getEntityMatFieldsMap(Set<String> selEntitys){
        Map<String,Set<String>> billEntityMatFieldsMap = new HashMap<>(16);
        QFilter fs = new QFilter("enable","=",Boolean.TRUE);
        fs.and(new QFilter("fieldmap.calfield","=","material"));
        if(selEntitys.size()>0){
            fs.and(new QFilter("sourcebill.number","in",selEntitys));
        }
        try(DataSet dataSet
                = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_calbillrule",
                "id,sourcebill.number,fieldmap.sourcefield as sourcefield", new QFilter[]{fs}, null)){

            for (Row row : dataSet) {
                String bizBillNumber = row.getString("sourcebill.number");
                String sourceField = row.getString("sourcefield");
                // One set per entity, because an entity can map material through several rules or
                // fields.
                Set<String> matFields = billEntityMatFieldsMap.computeIfAbsent(bizBillNumber, k -> new HashSet<>(2));
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(bizBillNumber);
                Map<String, IDataEntityProperty> billAllFields = dataEntityType.getAllFields();
                boolean contaninMasterId = sourceField.contains(".masterid");
                sourceField = sourceField.replace(".masterid", "");
                // The metadata lookup uses the bare field key, which is why .masterid was stripped
                // above.
                IDataEntityProperty prop = billAllFields.get(sourceField);
                IDataEntityType parentProp = prop.getParent();
                sourceField = getFieldPath(sourceField, parentProp);
                if(contaninMasterId){
                    sourceField = sourceField + ".masterid";
                }
                matFields.add(sourceField);
            }

        }
        return billEntityMatFieldsMap;
    }

    /**
     * Walks up through entry types, prefixing each entry's name, and stops at the first parent
     * that is not an entry; a field in subentry under billentry becomes billentry.subentry.field.
     */
    private String getFieldPath(String field, IDataEntityType parentProp) {
        if (parentProp instanceof EntryType) {
            field = parentProp.getName() + "." + field;
            return getFieldPath(field, parentProp.getParent());
        }
        return field;
    }

    /**
     * Syncs payable then receivable verify records and needs an end date. When started from the
     * button it returns btnok to the parent and closes; when called from excute, the caller does
     * that.
     */
    private void excute4WriteOff(boolean isAutoSyn) {
        Object dateEnd = getModel().getDataEntity().get("daterange_enddate");
        if (dateEnd == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择日期范围。", "CalBatchSyncFormPlugin_0", "fi-cal-formplugin"));
            return;
        }

        excute4WriteOff("ap_verifyrecord", ActionEnum.PUR_WRITEOFF.getValue());
        excute4WriteOff("ar_verifyrecord",ActionEnum.SALE_WRITEOFF.getValue());
        if(!isAutoSyn){
            this.getView().returnDataToParent("btnok");
            this.getView().close();
        }

    }

    /**
     * For one verify-record entity, finds entries in scope not yet written off and joins them to
     * split-created cost record entries by write-off id. Records with no such cost entry are
     * grouped by main bill and passed to WfHelper with the given action. Records with one that are
     * already written off, and none of whose joined cost records is charged off, go to the
     * charge-off helper.
     */
    private void excute4WriteOff(String entityNumber,String actionName ) {
        DynamicObject org = (DynamicObject) getModel().getDataEntity().get("org");
        Object dateStart = getModel().getDataEntity().get("daterange_startdate");
        Object dateEnd = getModel().getDataEntity().get("daterange_enddate");
        String billNoStr = (String) this.getModel().getValue("billnos");
        if(StringUtils.isEmpty(billNoStr)){
            billNoStr = (String) this.getModel().getValue("billnos_tag");
        }
        Set<String> billNos = new HashSet<>(16);
        if(StringUtils.isNotEmpty(billNoStr)){
            billNos.addAll(Arrays.asList(billNoStr.split("\\s+|[\\r\\n]+")));
        }
        QFilter q = QFilter.of("1 = 1");
        if(billNos.size() > 0){
            q.and(new QFilter("billno","in",billNos));
        }
        if(org != null){
            q.and(new QFilter("org","=",org.getPkValue()));
        }
        if(dateStart != null){
            q.and(new QFilter("billdate",">=",dateStart));
        }
        if(dateEnd != null){
            q.and(new QFilter("billdate","<=",dateEnd));
        }
        // Only entries not yet written off are read, giving one row per such entry.
        q.and("entry.e_iswrittenoff","=",Boolean.FALSE);
        DataSet writeOffDataSet= QueryServiceHelper.queryDataSet(this.getClass().getName(),
                entityNumber,
                "id,entry.e_hadwrittenoff e_hadwrittenoff,billid,billtype", q.toArray(), null);
        //自动拆分生成的成本记录
        QFilter q1 = QFilter.of("1 = 1");
        // Split-created cost records are scoped by calorg and bizdate rather than the
        // storageorgunit and bookdate used by getCostRecF.
        q1.and("issplitcreate","=",Boolean.TRUE);
        if(org != null){
            q1.and(new QFilter("calorg","=",org.getPkValue()));
        }
        if(dateStart != null){
            q1.and(new QFilter("bizdate",">=",dateStart));
        }
        if(dateEnd != null){
            q1.and(new QFilter("bizdate","<=",dateEnd));
        }
        if(billNos.size() > 0){
            q1.and(new QFilter("billnumber","in",billNos));
        }
        DataSet costRecordDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cal_costrecord", "id as billid,entry.id as entryid,entry.writeoffid as writeoffid,ischargeoffed",
                q1.toArray(), null);

        // Each verify row is paired with the cost record entries whose writeoffid equals the
        // record id; rows without a match keep a null entryid.
        DataSet finalDataSet = writeOffDataSet.leftJoin(costRecordDataSet).on("id","writeoffid")
                .select(new String[]{"id","e_hadwrittenoff","billid","billtype"},new String[]{"entryid","ischargeoffed"}).finish();
        //所有已经核销的
        Set<Long> chargeWfRecIdSet = new HashSet<>(32);
        Map<Long,Set<Long>> mainBillIdWfIdsMap = new HashMap<>(16);
        Map<String,Set<Long>> mainBillEntityBillIdsMap = new HashMap<>(16);
        Set<Long> allHasHcWfId = new HashSet<>(16);
        for (Row row : finalDataSet) {
            Boolean hadWriteOff = row.getBoolean("e_hadwrittenoff");
            Long wfRecId = row.getLong("id");
            // For unmatched rows, the record id is stored under its main bill, and the main bill
            // id under its bill type, for the batch sync.
            if(row.getLong("entryid") == null){
                Set<Long> wfIds = mainBillIdWfIdsMap.computeIfAbsent(row.getLong("billid"), k -> new HashSet<>(16));
                wfIds.add(wfRecId);
                String mainBillEntity = row.getString("billtype");
                Set<Long> billIds = mainBillEntityBillIdsMap.computeIfAbsent(mainBillEntity, k -> new HashSet<>(16));
                billIds.add(row.getLong("billid"));
                continue;
            }
            // A matched row of a record that is already written off makes that record a charge-off
            // candidate.
            if(hadWriteOff){
                chargeWfRecIdSet.add(wfRecId);
            }
            Boolean isCostRecChargeoff = row.getBoolean("ischargeoffed");
            // Any matched row whose cost record is charged off marks the whole record; for
            // example, record 5 joined to two cost entries, one of them charged off, is removed
            // below.
            if(isCostRecChargeoff != null && isCostRecChargeoff){
                allHasHcWfId.add(wfRecId);
            }
        }
        //成本记录已冲销的不再冲销
        chargeWfRecIdSet.removeAll(allHasHcWfId);
        if( chargeWfRecIdSet.size() > 0){
            // Charge-off failures are only logged, so the WfHelper sync below still runs.
            try{
                DynamicObject[] chargeWfDycs = BusinessDataServiceHelper.load(chargeWfRecIdSet.toArray(),
                        MetadataServiceHelper.getDataEntityType(entityNumber));
                new CalChargeOffHelper().autoInvokeCharge(Arrays.asList(chargeWfDycs),entityNumber);
            }catch (Throwable th){
                logger.info("冲销失败"+ExceptionUtils.getExceptionStackTraceMessage(new Exception(th)));
            }
        }

        // When every row had a split cost record there is nothing to pass to WfHelper.
        if(mainBillEntityBillIdsMap.isEmpty()){
            return ;
        }
        new WfHelper().removeNotSyncCalWfIds(mainBillEntityBillIdsMap, mainBillIdWfIdsMap);
        new WfHelper().invokeWfByBatch(mainBillIdWfIdsMap,actionName,entityNumber);
    }
    /**
     * Reassigns the write-off period of cost records in the date range whose write-off date falls
     * outside their current period. The new period is the one PeriodHelper finds for that date and
     * the record's cost account, and all changes go out as one batched SQL update on the cal
     * route; no organisation, bill number or material filter applies here.
     */
    private void excute4WriteDate() {
        Object dateStart = getModel().getDataEntity().get("daterange_startdate");
        Object dateEnd = getModel().getDataEntity().get("daterange_enddate");
        QFilter q1 = QFilter.of("1 = 1");
        if(dateStart != null){
            q1.and(new QFilter("bizdate",">=",dateStart));
        }
        if(dateEnd != null){
            q1.and(new QFilter("bizdate","<=",dateEnd));
        }
        DataSet costRecordDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cal_costrecord", "id,writeoffdate,costaccount,writeoffperiod.enddate,writeoffperiod.begindate",
                q1.toArray(), null);
        // A write-off date before begindate or after enddate marks a mismatch; records whose date
        // lies inside their period are left alone.
        costRecordDataSet = costRecordDataSet.filter("writeoffdate < writeoffperiod.begindate or writeoffdate > writeoffperiod.enddate");
        List<Object[]> list = new ArrayList<>(32);
        for (Row row : costRecordDataSet) {
            Long id = row.getLong("id");
            Date date = row.getDate("writeoffdate");
            Long costAccount = row.getLong("costaccount");
            DynamicObject period = PeriodHelper.getPeriodByDate(date, costAccount);
            // Parameters follow the SQL placeholders: the new period id first, then the cost
            // record id.
            list.add(new Object[]{period.getLong("id"),id});
        }

        if(list.isEmpty()){
            return;
        }
        String sql = "update t_cal_calcostrecord set fwriteoffperiodid = ? where fid = ?";
        DB.executeBatch(DBRoute.of("cal"),sql,list);
    }

    /**
     * Builds simple bill objects for the ids and calls the cost service's doServiceSync with
     * AUDIT; an empty set makes no call.
     */
    private void audit(String entity, Set<Long> needAuditBillIds) {
        if(needAuditBillIds.isEmpty()){
            return;
        }
        DynamicObject[] simpleBillDycs = new SyncSimpleDycHelper().getSimpleBillDycs(entity, needAuditBillIds);
        DispatchServiceHelper.invokeBizService("fi", "cal", "CalBizService", "doServiceSync", new Object[]{"AUDIT",null, simpleBillDycs});

    }

    /**
     * Writes a business log entry whose description joins the form values with dashes: start, end,
     * then the org name, entity names, raw bill number text and material numbers when present, and
     * finally the batch quantity. Sets print in bracket form such as [A, B], and without an org
     * the entry carries org id 0.
     */
    private void recordOpLog(String opName){
        Object dateStart = getModel().getDataEntity().get("daterange_startdate");
        Object dateEnd = getModel().getDataEntity().get("daterange_enddate");
        Object batchQty = this.getModel().getValue("batchqty");
        DynamicObject orgDyc = (DynamicObject) this.getModel().getValue("org");
        long orgId = 0;
        String orgName = "";
        if(orgDyc != null){
            orgId = (Long) orgDyc.getPkValue();
            orgName = orgDyc.getString("name");
        }
        String billNoStr = (String) this.getModel().getValue("billnos");
        if(StringUtils.isEmpty(billNoStr)){
            billNoStr = (String) this.getModel().getValue("billnos_tag");
        }

        DynamicObjectCollection entityObjects = (DynamicObjectCollection) this.getModel().getValue("bizentityobjects");
        Set<String> selEntitys = new HashSet<>(entityObjects.size());
        if(entityObjects.size()>0){
            for (DynamicObject entityObject : entityObjects) {
                // Entities are logged by name, while materials below are logged by number.
                selEntitys.add(entityObject.getDynamicObject("fbasedataid").getString("name"));
            }
        }
        DynamicObjectCollection materialDycs = (DynamicObjectCollection) this.getModel().getValue("mulmaterials");
        Set<String> matNos = new HashSet<>(materialDycs.size());
        if(materialDycs.size()>0){
            for (DynamicObject matDyc : materialDycs) {
                matNos.add(matDyc.getDynamicObject("fbasedataid").getString("number"));
            }
        }

        StringBuilder descriptionSb = new StringBuilder();
        descriptionSb.append(dateStart).append("-").append(dateEnd).append("-");
        if(StringUtils.isNotEmpty(orgName)){
            descriptionSb.append(orgName).append("-");
        }
        if(selEntitys.size()>0){
            descriptionSb.append(selEntitys).append("-");
        }
        if(StringUtils.isNotEmpty(billNoStr)){
            descriptionSb.append(billNoStr).append("-");
        }
        if(matNos.size()>0){
            descriptionSb.append(matNos).append("-");
        }
        descriptionSb.append(batchQty);

        CalLogInfo logInfo = CalLogUtils.buildCalAppLog(EntityMetadataCache.getDataEntityType("cal_businesslog").getName(),
                opName,descriptionSb.toString(),orgId);//记录日志
        CalLogUtils.addLog(logInfo);
    }
}
