/*
 * Form plugin for a cost difference grouping setting. The multi-select "groupdims" field offers
 * fields of cal_stdcostdiffbill, and the "entry" grid is rebuilt to list each chosen field with
 * its display name. When "groupdims" changes, custsupplier and cstype are kept selected together.
 * On save, the plugin cancels if another record with the same business object and biz type already
 * covers one of this record's orgs, or if this record has no orgs and another one also has none.
 */
package kd.fi.cal.formplugin.setting;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.util.CommonUtils;

public class CalGroupDiffBillSettingPlugin extends AbstractFormPlugin  {

    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("tbmain");
        super.registerListener(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The combo options are filled first and the grid is rebuilt from the saved value; the
        // dirty flag is then cleared so these load-time rows are not seen as user edits.
        initDiffBillFields();
        refreshEntryFields();
        this.getModel().setDataChanged(false);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        String propertyName = property.getName();
        if ("groupdims".equals(propertyName)) {
            // setCsType rewrites "groupdims" first, so the grid is rebuilt from the corrected
            // selection and not from the raw one.
            setCsType(e);
            refreshEntryFields();
        }

    }

    @Override
    public void itemClick(ItemClickEvent e) {
        super.itemClick(e);
        if(e.getItemKey().equals("bar_save")){
            // After the save button the grid is rebuilt and the form is marked clean again, since
            // rebuilding rows would otherwise flag changes.
            refreshEntryFields();
            this.getModel().setDataChanged(false);
        }
    }
    
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    	String key = ((AbstractOperate) args.getSource()).getOperateKey();
		// Only the "save" operation is checked for duplicate configuration; every other operation
		// passes through.
		if(!"save".equals(key)) {
			return ;
		}
    	IDataModel model = this.getModel();
    	DynamicObject bizentityObject = (DynamicObject)model.getValue("bizentityobject");
    	Set<DynamicObject> orgDyms = new HashSet<>(16);
    	// Orgs are collected from "orgentry" rows, and rows with no org selected are skipped.
    	DynamicObjectCollection orgEntrys = model.getEntryEntity("orgentry");
    	if(orgEntrys != null && !orgEntrys.isEmpty()) {
    		for(DynamicObject orgEntry : orgEntrys) {
    			DynamicObject org = orgEntry.getDynamicObject("org");
    			if(org != null) {
    				orgDyms.add(org);
    			}
    		}
    	}
    	
    	// The query finds other records (id != this one) with the same business object number and
    	// biz type. Each result row is one of their org entries.
    	QFilter q = new QFilter("bizentityobject", "=", bizentityObject.getString("number"));
    	q.and("bizType", "=", (String)model.getValue("biztype"));
		q.and("id", "!=", (Long)model.getValue("id"));
    	DataSet infos = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_groupdiffbill_setting",
    			"orgentry.org as org", q.toArray(), null);
    	Set<Long> existOrgIds = new HashSet<>(16);
    	boolean isExistEmptyEntry = false;
    	try {
    	for(Row row : infos) {
    		Long existOrgId = row.getLong("org");
    		// A null or 0 org means the other record has an org entry without an org, which counts
    		// as an empty-org configuration.
    		if(existOrgId != null 
    				&& existOrgId.compareTo(0L) != 0) {
    			existOrgIds.add(row.getLong("org"));
    		} else {
    			isExistEmptyEntry = true;
    		}
    	}
    	} finally {
    		infos.close();
    	}
    	// If this record has no orgs, saving is blocked only when another record also has an empty
    	// org. If this record has orgs but no other record has a real org, saving is allowed.
    	// Otherwise the overlapping orgs are checked below.
    	if(orgDyms.isEmpty()) {
    		if(isExistEmptyEntry) {
    			this.getView().showTipNotification(String.format(ResManager.loadKDString("已存在业务对象“%1$s”下适用组织为空的配置，不允许重复配置。", 
    					"CalGroupDiffBillSettingPlugin_0", "fi-cal-formplugin", new Object[0]),
    					bizentityObject.getString("name")));
    			args.setCancel(true);
    		}
    		return ;
    	} else if(existOrgIds.isEmpty()) {
    		return ;
    	}
    	StringBuilder orgNumBuild = new StringBuilder();
    	for(DynamicObject orgDym : orgDyms) {
    		// Overlap is matched on org id, and the org number is what gets reported, e.g. "A,B,"
    		// for two clashing orgs.
    		if(existOrgIds.contains(orgDym.getLong("id"))) {
    			orgNumBuild.append(orgDym.getString("number"));
    			orgNumBuild.append(',');
    		}
    	}
    	
    	if(orgNumBuild.length() > 0) {
			this.getView().showTipNotification(String.format(ResManager.loadKDString("已存在业务对象“%1$s”下组织“%2$s”的配置，不允许重复配置。", 
					"CalGroupDiffBillSettingPlugin_1", "fi-cal-formplugin", new Object[0]),
					bizentityObject.getString("name"), CommonUtils.trimComma(orgNumBuild.toString())));
			args.setCancel(true);
    	}
    }

    /**
     * 更新分录字段
     */
    private void refreshEntryFields() {
        //先删除所有分录
        IDataModel model = this.getModel();
        // The grid is always cleared first, so dimensions removed from "groupdims" leave no stale
        // rows behind.
        model.deleteEntryData("entry");
        //再添加分录字段
        Object obj = model.getValue("groupdims");
        if(obj != null){
            String groupDims = (String)obj;
            StringBuilder reBuildDims = new StringBuilder();
            // Empty and "null" parts are dropped; e.g. "cstype,,null,custsupplier," becomes
            // "cstype,custsupplier,".
            for(String dim : groupDims.split(",")) {
            	if("".equals(dim) || "null".equals(dim)) {
            		continue;
            	}
            	reBuildDims.append(dim);
            	reBuildDims.append(',');
            }
            groupDims = reBuildDims.toString();
			if(!"".equals(groupDims)){
                MainEntityType entitytype = EntityMetadataCache.getDataEntityType("cal_stdcostdiffbill");
                String[] groupDimArray = CommonUtils.trimComma(groupDims).split(",");
				// All rows are created in one batch and then filled by index i, in the same order
				// as groupDimArray.
				model.batchCreateNewEntryRow("entry", groupDimArray.length);
                int i = 0;
                for(String groupDim : groupDimArray){
                    model.setValue("groupfield", groupDim, i);
                    // The display name is looked up on cal_stdcostdiffbill's metadata, so every
                    // selected key must exist as a property there.
                    model.setValue("groupfieldname", entitytype.findProperty(groupDim).getDisplayName(), i);
                    i++;
                }
            }
        }
        // The grid view is refreshed even when nothing is selected, so an emptied selection shows
        // an empty grid.
        this.getView().updateView("entry");
    }

    /**
     * 设置调整差异单ComboItem
     */
    private void initDiffBillFields() {
        List<String> list = new ArrayList<>();
        List<ComboItem> items = getAdjustBillComBo(list);
        // The options replace whatever combo items "groupdims" had before.
        ComboEdit comBo = this.getView().getControl("groupdims");
        comBo.setComboItems(items);
    }

    /**
     * 获取调整差异单ComboBox字段项
     *
     * @param list
     * @return
     */
    private List<ComboItem> getAdjustBillComBo(List<String> list) {
        // Header properties are listed first, then properties of "entryentity". Only basedata,
        // text and combo properties not in the hidden set become options, each using its display
        // name as the label and its property name as the value.
        MainEntityType entitytype = EntityMetadataCache.getDataEntityType("cal_stdcostdiffbill");
        List<ComboItem> items = new ArrayList<>();
        Set<String> hideFileds = getHideGroupfields();
        for (IDataEntityProperty pro : entitytype.getProperties()) {
            if(hideFileds.contains(pro.getName())) {
                continue;
            }
            if (pro instanceof BasedataProp || pro instanceof TextProp || pro instanceof ComboProp) {
                String proName = pro.getName();
                ComboItem item = new ComboItem(pro.getDisplayName(), proName);
                items.add(item);
            }
        }
        EntityType entryentity = entitytype.getAllEntities().get("entryentity");
        for (IDataEntityProperty pro : entryentity.getProperties()) {
            if(hideFileds.contains(pro.getName())) {
                continue;
            }
            if (pro instanceof BasedataProp || pro instanceof TextProp || pro instanceof ComboProp) {
                String proName = pro.getName();
                ComboItem item = new ComboItem(pro.getDisplayName(), proName);
                items.add(item);
            }
        }
        return items;
    }
    

    private Set<String> getHideGroupfields() {
        // These property names are never offered as grouping dimensions, whether they sit on the
        // header or on "entryentity".
        Set<String> hideFileds = new HashSet<>(16);
        hideFileds.add("billno");
        hideFileds.add("billstatus");
        hideFileds.add("creator");
        hideFileds.add("modifier");
        hideFileds.add("auditor");
        hideFileds.add("calorg");
        hideFileds.add("org");
        hideFileds.add("entrystatus");
        hideFileds.add("ecalstatus");
        hideFileds.add("calstatus");
        hideFileds.add("costdomainkey");
        hideFileds.add("invbillnum");
        hideFileds.add("srcbillnum");
        hideFileds.add("material");
        hideFileds.add("costaccount");
        hideFileds.add("subentryentity_json");
        hideFileds.add("biztype");
        hideFileds.add("vouchernum");
        hideFileds.add("lastupdateuser");
        hideFileds.add("createtype");
        hideFileds.add("currency");
        hideFileds.add("invbilltype");
        hideFileds.add("srcbilltype");
        hideFileds.add("invbizentityobject");
        hideFileds.add("srcbizentityobject");
        hideFileds.add("queuetype");
        hideFileds.add("period");
        hideFileds.add("billcretype");
        hideFileds.add("billsrctype");
        hideFileds.add("groupdiffbillid");
        hideFileds.add("groupdiffbillnum");
        hideFileds.add("noupdatecalfields");
        return hideFileds;
    }

    private void setCsType(PropertyChangedArgs e) {
        IDataModel model = this.getModel();
        // The corrected value is written back between beginInit and endInit, which puts the model
        // in initialization mode while "groupdims" is replaced.
        model.beginInit();
        // Only the first change in the change set is examined.
        ChangeData changeData = e.getChangeSet()[0];
        // String.valueOf turns a null old or new value into the text "null", so the contains
        // checks still work on it.
        String newDims = String.valueOf(changeData.getNewValue());
        String oldDims = String.valueOf(changeData.getOldValue());
        // If both were selected before and one is now removed, the partner is removed too. If only
        // one is selected now, the missing partner is added. Example: old "" and new "cstype,"
        // gives "cstype,custsupplier,".
        if(oldDims.contains("custsupplier") && oldDims.contains("cstype")) {
            if(!newDims.contains("cstype")) {
                newDims = newDims.replace("custsupplier,","");
            } else if(!newDims.contains("custsupplier")) {
                newDims = newDims.replace("cstype,","");
            }
        } else {
            if(newDims.contains("cstype") && !newDims.contains("custsupplier")) {
                newDims+="custsupplier,";
            } else if(newDims.contains("custsupplier") && !newDims.contains("cstype")) {
                newDims+="cstype,";
            }
        }
        model.setDataChanged(false);
        // A selection reduced to a lone "," means nothing is chosen, so the field is cleared to
        // null instead.
        if(",".equals(newDims)) {
            model.setValue("groupdims",null);
        } else {
            model.setValue("groupdims",newDims);
        }
        this.getView().updateView("groupdims");
        model.endInit();
    }
}
