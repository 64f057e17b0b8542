/*
 * Drives a batch-edit dialog opened over one or more cost adjustment bills, or over bills of the
 * entity passed in the "caldifffromentity" custom parameter. On new data it builds the
 * field-choice combo from the "cal_batchmodify" entity metadata, filtered by the "billstatus"
 * parameter, caches the full field list in the page cache, preselects default fields and, for
 * status "A", a default owner. Field visibility follows the combo selection, and the storage org,
 * warehouse, owner and location lookups are filtered from the first bill's cost account and cal
 * org or from values already entered in the dialog. Pressing btnok checks that dependent fields
 * are chosen together, asks for confirmation when chosen values are empty, then doModifyBills
 * loads the bills, writes header and entry values, checks required dimensions, saves the bills
 * that pass and returns "btnok" to the parent view.
 */
package kd.fi.cal.formplugin.setting;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.LongProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.MustInputDimHelper;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.helper.SCMHelper;
import kd.fi.cal.common.util.CommonUtils;

/**
 * 成本调整单--》批量修改
 */
public class CostAdjustBatchModifyPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * Cost account id to divide-dimension names; doModifyBills refills it for adjustment bills and
     * reads it per bill to decide whether warehouse or location must have a value.
     */
    private Map<Long, Set<String>> divideDimsMap = new HashMap<Long, Set<String>>(16);
    /**
     * Cal org id to difference-allocation dimension names; doModifyBills uses it in the same way
     * when a source entity other than the adjustment bill is being modified.
     */
    private Map<Long, Set<String>> orgAndDiffDimsMap = new HashMap<Long, Set<String>>(16);

    /**
     * Key of the multi-select combo whose comma-delimited value lists the chosen field keys; each
     * key is also the name of a dialog model property and of a bill property.
     */
    private static final String ModifyFields = "modifyfields";
    /**
     * Localized label for the dimension kind in use, set in doModifyBills and inserted into each
     * per-bill error message.
     */
    private String dimInfoStr = "";

    @Override
    public void registerListener(EventObject e)
    {
        // btnok starts validation and the batch write in click.
        addClickListeners("btnok");
        // These four base-data fields get filtered lookup lists through beforeF7Select.
        addF7Listener(this, "storageorgunit","warehouse", "owner", "location");
    }

    /**
     * Registers the one listener on each named control; a name whose control is not found is
     * skipped.
     */
    public void addF7Listener(BeforeF7SelectListener form,String... f7Name)
    {
        BasedataEdit f7 = null;
        int len = f7Name.length;
        for (int i = 0; i < len; ++i)
        {
            f7 = (BasedataEdit)getControl(f7Name[i]);
            if (f7 != null)
                f7.addBeforeF7SelectListener(form);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //初始化可选择下拉字段
        String billStatus = (String)this.getView().getFormShowParameter().getCustomParam("billstatus");
        // Runs first so that the combo items and the cached "allFields" list, which
        // propertyChanged reads, exist before a default selection is written.
        initSelectFields(billStatus);
        //初始化当前需要改写的字段
        setDefaultSelect(billStatus);
        setOwnerDefault(billStatus);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The combo value is comma-delimited and can start with a comma, as the defaults do, so
        // trimComma is applied before splitting.
        String selectFieldsString = (String) getModel().getValue(ModifyFields);
        String[] selectFields = CommonUtils.trimComma(selectFieldsString).split(",");
        this.getView().setVisible(true, selectFields);
    }

    /**
     * 当改变需要改写的字段时，选择的字段显示，其他的字段隐藏
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e){
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        String propertyName = property.getName();
        if (ModifyFields.equals(propertyName)) {
            // Reads the list of every offered field that getBatchModifyComBo cached when the
            // dialog was created.
            String[] allFields = this.getView().getPageCache().get("allFields").split(",");
            Set<String> allFieldsSet = new HashSet<String>(16);
            for (String fields :allFields) {
                allFieldsSet.add(fields);
            }
            String selectFieldsString = (String) getModel().getValue(ModifyFields);
            // With nothing selected, every offered field is hidden.
            if (selectFieldsString == null){
                this.getView().setVisible(false,allFieldsSet.toArray(new String[0]));
                return;
            }
            String[] selectFields = CommonUtils.trimComma(selectFieldsString).split(",");
            Set<String> selectFieldsSet = new HashSet<String>(16);
            for (String fields : selectFields) {
                selectFieldsSet.add(fields);
            }
            // Leaves only unselected fields; e.g. allFields {a,b,c} and selection {a} shows a and
            // hides b and c.
            allFieldsSet.removeAll(selectFieldsSet);
            this.getView().setVisible(true, selectFieldsSet.toArray(new String[0]));
            this.getView().setVisible(false, allFieldsSet.toArray(new String[0]));
        } else if ("storageorgunit".equals(propertyName)) {
            // The warehouse lookup is filtered by storage org, so a warehouse chosen under the old
            // org is cleared.
            getModel().setValue("warehouse", null);
        } else if ("warehouse".equals(propertyName)){
            // Likewise the location lookup depends on the warehouse, so the location is cleared.
            getModel().setValue("location",null);
        }
    }


    @Override
    public void click(EventObject evt) {
        if (evt.getSource() instanceof Button) {
            String key = ((Button) evt.getSource()).getKey();
            if ("btnok".equals(key)) {
                // A null combo value means no field was chosen.
                String selectFieldsString = (String) getModel().getValue(ModifyFields);
                if (selectFieldsString == null){
                    this.getView().showErrorNotification(ResManager.loadKDString("请选择需要修改的字段。", "CostAdjustBatchModifyPlugin_1", "fi-cal-formplugin", new Object[0]));
                    return;
                }

                // The checks run in order and only the first rule that fails is reported: cstype
                // and custsupplier go together, warehouse needs storageorgunit, location needs
                // warehouse, and storageorgunit needs warehouse; each test is a substring match on
                // the comma-delimited value.
                if (selectFieldsString.contains("cstype") && !selectFieldsString.contains("custsupplier")) {
                    this.getView().showErrorNotification(ResManager.loadKDString("修改字段勾选往来类型时必须勾选往来单位", "CostAdjustBatchModifyPlugin_2", "fi-cal-formplugin", new Object[0]));
                    return;
                }else if (selectFieldsString.contains("custsupplier") && !selectFieldsString.contains("cstype")) {
                    this.getView().showErrorNotification(ResManager.loadKDString("修改字段勾选往来单位时必须勾选往来类型", "CostAdjustBatchModifyPlugin_3", "fi-cal-formplugin", new Object[0]));
                    return;
                }else if (selectFieldsString.contains("warehouse") && !selectFieldsString.contains("storageorgunit"))
                {
                    this.getView().showErrorNotification(ResManager.loadKDString("修改字段勾选仓库时必须勾选库存组织。", "CostAdjustBatchModifyPlugin_4", "fi-cal-formplugin", new Object[0]));
                    return;
                } else if (selectFieldsString.contains("location") && !selectFieldsString.contains("warehouse"))
                {
                    this.getView().showErrorNotification(ResManager.loadKDString("修改字段勾选仓位时必须勾选仓库", "CostAdjustBatchModifyPlugin_5", "fi-cal-formplugin", new Object[0]));
                    return;
                } else if (selectFieldsString.contains("storageorgunit") && !selectFieldsString.contains("warehouse"))
                {
                    this.getView().showErrorNotification(ResManager.loadKDString("修改字段勾选库存组织时必须勾选仓库", "CostAdjustBatchModifyPlugin_7", "fi-cal-formplugin", new Object[0]));
                    return;
                }
                //提示是否需要清空
                this.chenckNullFields(selectFieldsString);
            }
        }
    }

    /**
     * Finds selected fields whose dialog value is null or an empty string; if any exist it shows a
     * Yes/No confirm with callback id "callbackId" and returns, leaving the write to
     * confirmCallBack, otherwise it calls doModifyBills directly.
     */
    private void chenckNullFields(String selectFieldsString) {
        String[] selectFields = CommonUtils.trimComma(selectFieldsString).split(",");

        StringBuilder nullFieldName = new StringBuilder();

        // Keyed by property name so each field is listed once; HashMap iteration means the names
        // in the message come in no fixed order.
        Map<String,String> nullFieldMap = new HashMap<String,String>(16);
        for(String field : selectFields){
            Object filedObject = this.getModel().getValue(field);
            if (filedObject == null || "".equals(filedObject)){
                String index = this.getModel().getDataEntityType().getProperty(field).getName();
                String name = this.getModel().getDataEntityType().getProperty(field).getDisplayName().toString();
                nullFieldMap.put(index, name);
            }
        }

        if (nullFieldMap.size() > 0) {
            for (Map.Entry<String,String> entry : nullFieldMap.entrySet()) {
                String name = entry.getValue();
                nullFieldName.append(name);
                nullFieldName.append(',');
            }
            // The joined names end with a comma, so the length is checked after trimming.
            if (CommonUtils.trimComma(nullFieldName.toString()).length() != 0){
                ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("callbackId", this);
                String loadKDString = String.format(ResManager.loadKDString("“%1$s”字段值为空，请确认是否要批量清空？","CostAdjustBatchModifyPlugin_12", "fi-cal-formplugin", new Object[0]),CommonUtils.trimComma(nullFieldName.toString()));
                this.getView().showConfirm(loadKDString, MessageBoxOptions.YesNo, callBackListener);
                return;
            }
        }

        this.doModifyBills();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        // The ids parameter is a JSON array of bill ids; only the first bill's cost account and
        // cal org are used to filter the lookups for the whole batch.
        Object[] ids = ((JSONArray)this.getView().getFormShowParameter().getCustomParam("ids")).toArray();
        String fromentity = (String)this.getView().getFormShowParameter().getCustomParam("caldifffromentity");
        // Without caldifffromentity the selected bills are cost adjustment bills.
        if(StringUtils.isEmpty(fromentity)) {
            fromentity = "cal_costadjustbill";
        }
        DynamicObject billInfo =  BusinessDataServiceHelper.loadSingle(ids[0], fromentity,"costaccount,calorg");
        DynamicObject costAccount = billInfo.getDynamicObject("costaccount");
        DynamicObject calOrg = billInfo.getDynamicObject("calorg");
        if ("owner".equals(key)){
            beforeF7Select4Owner(e, costAccount);
        } else if("storageorgunit".equals(key)) {
            beforeF7Select4Storageorg(e, calOrg);
        } else if ("warehouse".equals(key)) {
            beforeF7Select4WareHouse(e);
        } else if ("location".equals(key)) {
            beforeF7Select4Location(e);
        }
    }

    /**
     * 记账核算主体
     * @param e
     */
    private void beforeF7Select4Owner(BeforeF7SelectEvent e, DynamicObject costAccount){
        // Owners come from the cost account's accounting system; when none are set, a business
        // exception stops the lookup from opening.
        Long[] ownerIsArray = AccountingSysHelper.getOwners(costAccount.getLong("id"));
        if (ownerIsArray.length == 0){
            throw new KDBizException(ResManager.loadKDString("成本账簿的核算体系中未设置记账范围。", "CostAdjustBatchModifyPlugin_9", "fi-cal-formplugin", new Object[0]));
        }
        QFilter q = new QFilter("id", "in", ownerIsArray);
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }


    /**
     * 库存组织：显示成本核算组织下的库存组织
     * @param e
     * @param calOrg
     */
    private void beforeF7Select4Storageorg(BeforeF7SelectEvent e,  DynamicObject calOrg) {
        // Limits the list to the storage org ids that OrgHelper returns for the first bill's cal
        // org.
        List<Long> list = OrgHelper.getStorageOrgUnitByCalOrg(calOrg.getLong("id"));
        QFilter q = new QFilter("id", "in", list);
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    private void beforeF7Select4WareHouse(BeforeF7SelectEvent event) {
        // The warehouse list depends on the storage org chosen in this dialog, so one must be
        // entered first.
        DynamicObject storageorgUnit = (DynamicObject) getModel().getValue("storageorgunit");
        Set<Object> set = new HashSet<>();
        if (storageorgUnit == null) {
            throw new KDBizException(ResManager.loadKDString("请输入库存组织。", "CostAdjustBatchModifyPlugin_10", "fi-cal-formplugin", new Object[0]));
        }
        // Warehouses are looked up by the storage org's number, not its id.
        Long[] warehouseIds = SCMHelper.getAllWarehouseIDs(storageorgUnit.getString("number"));
        if(warehouseIds != null){
            for (long id : warehouseIds) {
                set.add(id);
            }
        }

        // Starts with a filter on id -1 and replaces it with an in-filter only when ids were
        // found, so an org without warehouses does not get an unfiltered list.
        QFilter q = new QFilter("id", "=", -1L);
        if (set.size() > 0)
        {
            q = new QFilter("id", "in", set);
        }
        ((ListShowParameter)event.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    private void beforeF7Select4Location(BeforeF7SelectEvent event) {
        // The location list is limited to the locations of the warehouse chosen in this dialog.
        DynamicObject warehouse = (DynamicObject) this.getModel().getValue("warehouse");
        QFilter q = new QFilter("id", "=", -1L);
        // With no warehouse chosen, a business exception stops the lookup from opening.
        if (warehouse == null) {
            throw new KDBizException(ResManager.loadKDString("请先录入仓库","CostAdjustBatchModifyPlugin_11", "fi-cal-formplugin", new Object[0]));
        }else {
            Set<Object> set = new HashSet<Object>();
            set.add(warehouse.getLong("id"));
            q = new QFilter("id", "in", SCMHelper.getAllLocationIDs(set.toArray()));
            ((ListShowParameter) event.getFormShowParameter()).getListFilterParameter().setFilter(q);
        }
    }

    private void initSelectFields(String billStatus) {
        List<String> list = new ArrayList<String>();
        List<ComboItem> items = getBatchModifyComBo(list, billStatus);
        // The combo gets exactly the items built from the batch-modify entity for this bill
        // status.
        ComboEdit co = this.getView().getControl(ModifyFields);
        co.setComboItems(items);
        co.selectedStore(items);

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        MessageBoxResult result = e.getResult();

        // Only the confirm raised by chenckNullFields is handled; No abandons the write and any
        // other result runs doModifyBills.
        if (e.getCallBackId().equals("callbackId")) {
            if (MessageBoxResult.No.equals(result)) {
                return;
            } else {
                this.doModifyBills();
            }
        }
    }

    /**
     * 修改调整单/调差单，以及分录
     */
    private void doModifyBills() {
        //获取需要修改的字段的值
        String fieldNames = CommonUtils.trimComma((String) this.getModel().getValue(ModifyFields));
        // fieldsMap pairs each selected key with its dialog value, and the same keys form the list
        // of bill properties to load.
        String[] selectFields = fieldNames.split(",");
        Map<String,Object> fieldsMap = new HashMap<String,Object>(16);
        //需要加载的单据字段
        StringBuilder adjustSelectFields=new StringBuilder();

        for(String field : selectFields) {
            Object fieldValue = this.getModel().getValue(field);
            fieldsMap.put(field, fieldValue);

            adjustSelectFields.append(field);
            adjustSelectFields.append(',');
        }
        //如果选中了仓库，则一定要改写仓位
        if(fieldNames.contains("warehouse") && !fieldNames.contains("location")){
            adjustSelectFields.append("location");
            adjustSelectFields.append(',');
        }
        //如果选中了仓库,则要判断库存账类型
        if (fieldNames.contains("warehouse")) {
            adjustSelectFields.append("accounttype");
            adjustSelectFields.append(',');
        }
        //库存组织、库存类型、往来类型、往来单位、记账核算主体
        String adjustSelectString =  adjustSelectFields.substring(0, adjustSelectFields.length() - 1);

        Object[] ids = ((JSONArray)this.getView().getFormShowParameter().getCustomParam("ids")).toArray();

        String fromentity = (String)this.getView().getFormShowParameter().getCustomParam("caldifffromentity");

        DynamicObject[] billInfos = null;
        // No source entity means the bills are cost adjustment bills, which picks both the entity
        // to load and which dimension map is used.
        boolean isAdjBill = StringUtils.isEmpty(fromentity) ? true:false;
        if(isAdjBill) {
            // The extra properties entryentity, isupdatecost, billno, costaccount and calorg are
            // loaded because the writes and checks below read them.
            billInfos = BusinessDataServiceHelper.load("cal_costadjustbill", CommonUtils.trimComma(adjustSelectString) + ",entryentity,isupdatecost,billno,costaccount,calorg", new QFilter("id", "in", ids).toArray());
        }else {
            billInfos = BusinessDataServiceHelper.load(fromentity, CommonUtils.trimComma(adjustSelectString) + ",entryentity,isupdatecost,billno,costaccount,calorg", new QFilter("id", "in", ids).toArray());
        }
        // When true, only header and entry values that are currently null or empty are replaced.
        Boolean isOnlyNullField = ((Boolean) this.getModel().getValue("isonlynullfield")).booleanValue();

        StringBuilder errorMsgBuilder=new StringBuilder();
        //失败单据信息set集合
        Set<DynamicObject> errorBillInfo=new HashSet<DynamicObject>(16);

        //用于查询账簿下的划分依据
        Set<Long> accountIdSet=new HashSet<>(16);
        //用于查询货主组织和差异分摊维度
        Set<Long> orgIdSet=new HashSet<>(16);

        // Distinct account and org ids are gathered so each dimension map is fetched in one call
        // for the whole batch.
        for (DynamicObject billInfo : billInfos) {
            accountIdSet.add(billInfo.getLong("costaccount.id"));
            orgIdSet.add(billInfo.getLong("calorg.id"));
        }

        //划分依据
        if(isAdjBill){
            dimInfoStr=ResManager.loadKDString("划分依据","CostAdjustBatchModifyPlugin_17", "fi-cal-formplugin", new Object[0]);
            // Adjustment bills take their required dimensions from the cost account.
            divideDimsMap = MustInputDimHelper.getAccountDivideDims(accountIdSet);
        }else{
            dimInfoStr=ResManager.loadKDString("差异分摊维度","CostAdjustBatchModifyPlugin_18", "fi-cal-formplugin", new Object[0]);
            // Other entities take theirs from the cal org.
            orgAndDiffDimsMap = MustInputDimHelper. getOrgAndDiffDims(orgIdSet);
        }


        for (DynamicObject billInfo : billInfos) {
           Set<String> divideDims=null;
            //获取划分依据
            if(isAdjBill){
                divideDims= divideDimsMap.get(Long.valueOf(billInfo.getLong("costaccount.id")));
            }else{
                divideDims= orgAndDiffDimsMap.get(Long.valueOf(billInfo.getLong("calorg.id")));
            }
            // A bill with no configured dimensions gets an empty set, so no dimension is treated
            // as required for it.
            if (divideDims == null){
                divideDims=new HashSet<>(16);
            }

            // The metadata only tells header fields from entry fields; adjustment bills use
            // "cal_costadjust_subentity", other bills the source entity itself.
            MainEntityType billEntity = MetadataServiceHelper.getDataEntityType("cal_costadjust_subentity");

            if(!StringUtils.isEmpty(fromentity)) {
                billEntity = MetadataServiceHelper.getDataEntityType(fromentity);
            }

            //是否核算
            boolean isUpdateCost=billInfo.getBoolean("isupdatecost");
            String billno=billInfo.getString("billno");

            for (Map.Entry<String,Object> fieldMapEntry : fieldsMap.entrySet()) {

                String fieldname = fieldMapEntry.getKey();
                //如果是单据头字段，则直接更新
                IDataEntityProperty billFieldProperty = billEntity.findProperty(fieldMapEntry.getKey());
                // A property whose parent is not an EntryType is a header field and is written on
                // the bill itself, once per bill.
                if (!(billFieldProperty.getParent() instanceof EntryType)) {
                    if (isOnlyNullField) {//判断是否只改写当前字段的空值
                        //当字段为null时再替换
                        if (billInfo.get(fieldname) == null || "".equals(billInfo.get(fieldname))) {
                            billInfo.set(fieldname, fieldMapEntry.getValue());
                        }
                    } else {
                        billInfo.set(fieldname, fieldMapEntry.getValue());
                    }
                }
            }

            // Entry-level fields are written on every row of the entry collection.
            DynamicObjectCollection entrys = billInfo.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entrys) {

                //库存组织、库存类型、往来类型、往来单位、记账核算主体
                //当只更新空值的时候，仓位选中的时候，仓库为空
                DynamicObject oldStrongeUnit = null;
                DynamicObject oldWareHouse = null;
                DynamicObject oldLocation = null;
                // The old storage org, warehouse and location are captured before any write so
                // that a change can be detected and the account type cleared; they stay null when
                // those fields were not loaded.
                if (adjustSelectString.contains("storageorgunit")) {
                    oldStrongeUnit = entry.getDynamicObject("storageorgunit");
                }
                if(adjustSelectString.contains("warehouse")) {
                    oldWareHouse = entry.getDynamicObject("warehouse");
                    oldLocation = entry.getDynamicObject("location");
                }
                //快速修改"仓库”--->库存账类型，"仓库”或"仓位"--->clear
                for (Map.Entry<String,Object> fieldMapEntry : fieldsMap.entrySet()) {
                    String fieldname = fieldMapEntry.getKey();
                    //如果是分录字段则更改分录（排除了一对一的分录字段）
                    IDataEntityProperty billFieldProperty = billEntity.findProperty(fieldMapEntry.getKey());
                    if (billFieldProperty.getParent() instanceof EntryType) {
                        if (isOnlyNullField) { //判断当前字段是否只改写空值
                            // In null-only mode, when the row already has a warehouse and both
                            // warehouse and location were chosen, location is skipped so the
                            // existing warehouse keeps its own location.
                            if (null != oldWareHouse){
                                if (fieldNames.contains("warehouse") && fieldNames.contains("location") && "location".equals(fieldname)) {
                                    continue;
                                }
                            }

                            // Filling an empty warehouse or location with a real value clears the
                            // row's account type.
                            if (oldWareHouse == null && "warehouse".equals(fieldname) && null != fieldMapEntry.getValue()) {
                                entry.set("accounttype", null);
                            }

                            if (oldLocation == null && "location".equals(fieldname) && null != fieldMapEntry.getValue()) {
                                entry.set("accounttype", null);
                            }

                            // Only an empty row value is replaced.
                            if (entry.get(fieldname) == null || "".equals(entry.get(fieldname))) {
                                entry.set(fieldname, fieldMapEntry.getValue());
                            }
                        } else {
                            // 至少一个维度，必录
                            if("warehouse".equals(fieldname)){
                                //修改后的仓库维度为空，分摊且通过成本核算维度校验
                                if (fieldMapEntry.getValue() == null && isUpdateCost && divideDims.contains("warehouse")){

                                    // Successive failure messages are separated by newlines.
                                    if(!StringUtils.isEmpty(errorMsgBuilder.toString())){
                                        errorMsgBuilder.append("\n");
                                    }
                                    // E.g. a bill with isupdatecost true whose dimensions include
                                    // "warehouse", with the new warehouse left empty, gets this
                                    // message and is marked failed.
                                    String errormsg = String.format(ResManager.loadKDString("单据编号【%1$s】修改失败，账簿下的%2$s包含仓库，仓库必录，但未录入值。", "CostAdjustBatchModifyPlugin_13", "fi-cal-formplugin", new Object[0]),billno,dimInfoStr);
                                    errorMsgBuilder.append(errormsg);
                                    errorBillInfo.add(billInfo);
                                    // The bill joins errorBillInfo so it is left out of the save,
                                    // and the loop over this row's fields stops.
                                    break;


                                }

                            }else if("location".equals(fieldname)){
                               // The location check uses the warehouse chosen in the dialog, so it
                               // applies only when warehouse was selected with a value.
                               Object wareHouse= fieldsMap.get("warehouse");
                               if(wareHouse!=null&&fieldMapEntry.getValue() == null){
                                   // Whether the chosen warehouse uses locations is read from the
                                   // dialog's warehouse object.
                                   Boolean isOpenLocation=(Boolean)((DynamicObject)wareHouse).getBoolean("isopenlocation");
                                   //仓库启用仓位check
                                   if (isUpdateCost && divideDims.contains("location")&&isOpenLocation) {
                                       if(!StringUtils.isEmpty(errorMsgBuilder.toString())){
                                           errorMsgBuilder.append("\n");
                                       }
                                       String errormsg = String.format(ResManager.loadKDString("单据编号【%1$s】修改失败，账簿下的%2$s包含仓位且仓库启用仓位，仓位必录，但未录入值。", "CostAdjustBatchModifyPlugin_14", "fi-cal-formplugin", new Object[0]),billno,dimInfoStr);
                                       errorMsgBuilder.append(errormsg);
                                       errorBillInfo.add(billInfo);
                                       break;
                                   }
                               }
                            }

                            // Outside null-only mode the value is written whether or not the row
                            // already had one.
                            entry.set(fieldname, fieldMapEntry.getValue());
                            // A changed storage org, warehouse or location clears the row's
                            // account type; the comparison is by object reference.
                            if ("storageorgunit".equals(fieldname) && oldStrongeUnit != fieldMapEntry.getValue()) {
                                entry.set("accounttype", null);
                            }
                            if ("warehouse".equals(fieldname) && oldWareHouse != fieldMapEntry.getValue()) {
                                entry.set("accounttype", null);
                            }
                            if ("location".equals(fieldname) && oldLocation != fieldMapEntry.getValue()) {
                                entry.set("accounttype", null);
                            }
                            // Choosing a warehouse without a location clears each row's location,
                            // which is why location was added to the loaded fields.
                            if (fieldNames.contains("warehouse") && !fieldNames.contains("location")){
                                entry.set("location", null);
                            }
                        }
                    }
                }
            }
        }


        //单据保存
        if(!errorBillInfo.isEmpty()){
            //保存数据
            Set<DynamicObject> successBills=new HashSet<DynamicObject>(16);
            // Successful bills are all loaded bills minus those in errorBillInfo.
            for(DynamicObject bill:billInfos){
                successBills.add(bill);
            }
            successBills.removeAll(errorBillInfo);

            // E.g. five bills with two failures give the counts 3 and 2 in this message.
            String msg = String.format(ResManager.loadKDString("修改成功%1$s条，修改失败%2$s条", "CostAdjustBatchModifyPlugin_16", "fi-cal-formplugin", new Object[0]),successBills.size(),errorBillInfo.size());

            if(!successBills.isEmpty()){
                // Failed bills are not saved; only the others are, and the message lists every
                // failure reason.
                SaveServiceHelper.save(successBills.toArray(new DynamicObject[0]));
            }

            String errorMsg=errorMsgBuilder.toString();
            //视图提示
            this.getView().showTipNotification(msg+"\n"+errorMsg);

        }else{
            // With no failures every loaded bill is saved in one call.
            SaveServiceHelper.save(billInfos);
            this.getView().showSuccessNotification(ResManager.loadKDString("修改成功", "CostAdjustBatchModifyPlugin_15", "fi-cal-formplugin", new Object[0]));
        }


        // The parent is notified with "btnok" whether or not some bills failed.
        this.getView().returnDataToParent("btnok");
    }

    /**
     * 获取选择字段的内容
     * @param list
     * @param billStatus
     * @return
     */
    private List<ComboItem> getBatchModifyComBo(List<String> list, String billStatus) {
        // Each property of "cal_batchmodify" that survives the filters becomes a combo item of
        // display name and key, and its key joins the allFields list.
        MainEntityType entitytype = EntityMetadataCache.getDataEntityType("cal_batchmodify");
        List<ComboItem> items = new ArrayList<>();
        StringBuilder allFields = new StringBuilder();

        for (IDataEntityProperty pro : entitytype.getProperties())
        {

            // LongProp properties are never offered for editing.
            if (pro instanceof LongProp) {
                continue;
            }
            //过滤掉当前多选框和反选框（否则作为成本调整单时，会报错）
            String proName = pro.getName();
            if(ModifyFields.equals(proName) || "isonlynullfield".equals(proName)) {
                continue;
            }

            //过滤掉调整单中不需要修改的字段：
            if("A".equals(billStatus) && ("adminorg".equals(proName) || "cstype".equals(proName) || "custsupplier".equals(proName))){
                continue;
            }

            //过滤调整单中不改写的字段：调差单都可以修改
            if(!"A".equals(billStatus) && ("storageorgunit".equals(proName) || "warehouse".equals(proName) || "owner".equals(proName) || "location".equals(proName) )){
                continue;
            }

            //设置combox选项的值
            ComboItem item = new ComboItem(pro.getDisplayName(), proName);

            allFields.append(proName);
            allFields.append(',');

            items.add(item);
        }

        // Cached for propertyChanged, which hides whatever is offered but not selected.
        this.getView().getPageCache().put("allFields", CommonUtils.trimComma(allFields.toString()));

        return items;
    }

    /**
     * 设置默认的选择字段
     * @param billStatus
     */
    private void setDefaultSelect(String billStatus) {
        String defaultSelect;

        if ("A".equals(billStatus)) {
            // The defaults match the fields offered for each status and start with a comma, like
            // the combo's stored value.
            defaultSelect = ",storageorgunit,warehouse,owner,productline";
        } else {
            defaultSelect = ",adminorg,cstype,custsupplier,productline";
        }

        this.getModel().setValue(ModifyFields, defaultSelect);
    }

    /**
     * 设置记账核算主体默认值
     * 仅 billStatus 为 A 时设置，默认取首张单据的核算组织
     * @param billStatus
     */
    private void setOwnerDefault(String billStatus) {

        // Only status "A" offers owner, so only then is it defaulted, to the cal org of the first
        // selected bill.
        if ("A".equals(billStatus)) {

            Object[] ids = ((JSONArray)this.getView().getFormShowParameter().getCustomParam("ids")).toArray();
            String fromentity = (String)this.getView().getFormShowParameter().getCustomParam("caldifffromentity");
            if(StringUtils.isEmpty(fromentity)) {
                // Without a source entity the first bill is read as a cost adjustment bill;
                // otherwise it is read from the given entity.
                DynamicObject billInfo =  BusinessDataServiceHelper.loadSingle(ids[0], "cal_costadjustbill","costaccount,calorg");
                DynamicObject calOrg = billInfo.getDynamicObject("calorg");
                getModel().setValue("owner", calOrg.getPkValue());
            }
            else {
                DynamicObject billInfo =  BusinessDataServiceHelper.loadSingle(ids[0], fromentity,"costaccount,calorg");
                DynamicObject calOrg = billInfo.getDynamicObject("calorg");
                getModel().setValue("owner", calOrg.getPkValue());
            }
        }
    }
}
