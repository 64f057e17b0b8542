/*
 * Drives the form view of an outbound cost calculation report. After binding, it rewrites the
 * stored dimension value strings as readable names. It also splits the calculation dimension value
 * into the assist, configuredcode, project and tracknumber fields, showing only those with a
 * non-zero id, and hides the matrix fields for account types other than moving average and
 * special. Before binding, it drops child rows when the cost account does not calculate by cost
 * element. A bill number hyperlink opens the source cost record, cost adjustment or init bill in
 * view mode. The linkdtlbtn toolbar button checks org permission and then opens a detail report
 * filtered to this report.
 */
package kd.fi.cal.formplugin.calculate.out;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.helper.PermissionHelper;
import kd.fi.cal.common.helper.WriteLogHelper;
import kd.fi.cal.common.util.DateUtils;

/**
 * 封装计算出库报告的plugin处理逻辑。
 */
public class CalculateOutRptPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    private static final Log logger = LogFactory.getLog(CalculateOutRptPlugin.class);

    /**
     * Runs after the data is bound: it translates the two dimension value strings, fills and shows
     * or hides the four dimension fields, hides the matrix fields by account type, and finally
     * clears the dirty flag.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = this.getModel();
        // 合并单据行时需要转换字段的值，存的是属性的id,需要转为可以看懂的含义
        if (model.getValue("costaccount") == null) {
            // Without a cost account nothing is translated or shown, and the dirty flag reset at
            // the end is skipped too.
            return;
        }
		// The divide basis holds comma-separated field keys, whose order matches the "_"-separated
		// parts of dividebasisvalue.
		String[] divideBasis = ((DynamicObject) model.getValue("dividebasis")).getString("dividebasis").split(",");
		DynamicObject caldimensionObj = (DynamicObject) model.getValue("caldimension");
		// When no calculation dimension is set, the key list comes from the common settings
		// instead.
		String[] caldimension = getCaldimensions(caldimensionObj);

		// A single map covers both key lists, so translateValue can find the property type of any
		// key from either list.
		Map<String, IDataEntityProperty> map = getPropertyTypeMap(divideBasis, caldimension);

		String divideValues = (String) model.getValue("dividebasisvalue");
		String newDivideValues = translateValue(divideBasis, map, divideValues);
		model.setValue("dividebasisvalue", newDivideValues);
		
		// This raw value is kept in a local before the model field is overwritten, so the parsing
		// below still works on ids, not display names.
		String caldimensionValues = (String) model.getValue("caldimensionvalue");
		String newCaldimensionValues = translateValue(caldimension, map, caldimensionValues);
		model.setValue("caldimensionvalue", newCaldimensionValues);
		
		String accounttype = (String)model.getValue("accounttype");
		Long assist = null;
		Long configuredcode = null;
		Long project = null;
		Long tracknumber = null;
		// The four fields are filled only when the report has its own calculation dimension; with
		// the common-setting fallback they all stay null and hidden.
		if(caldimensionObj != null && StringUtils.isNotEmpty(caldimensionValues)) {
			String[] caldimensionStrs = caldimensionObj.getString("caldimension").split(",");
			// Parts are positional: the part at index i belongs to key i. For example, keys
			// "assist,project" with value "13174641_0" give assist 13174641 and project 0.
			String[] caldimensionValue = caldimensionValues.split("_");// 1_0_13174641_null
			// If there are fewer parts than keys, nothing is parsed and all four fields stay null.
			if (caldimensionValue.length >= caldimensionStrs.length) {
				for (int i = 0; i < caldimensionStrs.length; i++) {
					try {
						if ("assist".equals(caldimensionStrs[i])) {
							assist = Long.valueOf(caldimensionValue[i]);
						} else if ("configuredcode".equals(caldimensionStrs[i])) {
							configuredcode = Long.valueOf(caldimensionValue[i]);
						} else if ("project".equals(caldimensionStrs[i])) {
							project = Long.valueOf(caldimensionValue[i]);
						} else if ("tracknumber".equals(caldimensionStrs[i])) {
							tracknumber = Long.valueOf(caldimensionValue[i]);
						}
					} catch (Exception ex) {
						// A non-numeric part such as "null" makes Long.valueOf throw. The error is
						// logged and the loop continues, so that field stays null and is hidden.
						WriteLogHelper.writeErrorLog(logger,"CalculateOutRptPlugin-afterBindData", ex);
					}

				}
			}
		}
		
		// Null or 0 means this dimension is unused for the report, so the field is hidden;
		// otherwise the id is set and the field is shown. The same rule applies to the next three
		// fields.
		if (assist == null || assist.compareTo(0L) == 0) {
			this.getView().setVisible(false, new String[] {"assist"});
		} else {
			this.getModel().setValue("assist", assist);
			this.getView().setVisible(true, new String[] {"assist"});
		}
		if (configuredcode == null || configuredcode.compareTo(0L) == 0) {
			this.getView().setVisible(false, new String[] {"configuredcode"});
		} else {
			this.getModel().setValue("configuredcode", configuredcode);
			this.getView().setVisible(true, new String[] {"configuredcode"});
		}
		
		if (project == null || project.compareTo(0L) == 0) {
			this.getView().setVisible(false, new String[] {"project"});
		} else {
			this.getModel().setValue("project", project);
			this.getView().setVisible(true, new String[] {"project"});
		}
		
		if (tracknumber == null || tracknumber.compareTo(0L) == 0) {
			this.getView().setVisible(false, new String[] {"tracknumber"});
		} else {
			this.getModel().setValue("tracknumber", tracknumber);
			this.getView().setVisible(true, new String[] {"tracknumber"});
		}
		
		// 非移动平均、非特殊核算类型时不显示横表相关字段
		if(StringUtils.isNotEmpty(accounttype)
				&& !AccountTypeEnum.ADD_AVERAGE.getValue().equals(accounttype)
				&& !AccountTypeEnum.SPECIAL_ACCT.getValue().equals(accounttype)) {
			this.getView().setVisible(Boolean.FALSE,new String[]{"matrix"});
			this.getView().setVisible(Boolean.FALSE,new String[]{"costatenddateenable"});
			this.getView().setVisible(Boolean.FALSE,new String[]{"costatenddate"});
		}

		// Shows linkdtlbtn only for matrix reports with the matrix detail-report parameter
		// switched on.
		this.setMatrixLinkVisible();
        // The setValue calls above mark the model as changed; resetting the flag keeps them from
        // counting as user edits.
        model.setDataChanged(false);
    }

    @Override
    public void registerListener(EventObject e) {
        // Routes entryentity hyperlink clicks to hyperLinkClick and tbmain toolbar clicks to
        // itemClick.
        super.registerListener(e);

        EntryGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.addHyperClickListener(this);

        this.addItemClickListeners("tbmain");
    }

    /**
     * 查看单据
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkEvent) {
        // Only the billnumber column opens a bill; links in other columns do nothing.
        String fieldName = hyperLinkEvent.getFieldName();
        if ("billnumber".equals(fieldName)) {
            int index = hyperLinkEvent.getRowIndex();
            DynamicObject dynamicObject = this.getModel().getEntryRowEntity("entryentity", index);
            String formId = dynamicObject.getString("billtypenum");//原始单据类型
            Long billId = dynamicObject.getLong("bizbillid");//业务单据ID
            Long parententryid = dynamicObject.getLong("parententryid");//父级结果ID
            // A row without a bill type is a child row; the bill type and id are read from its
            // parent entry, found by parententryid.
            if(StringUtils.isEmpty(formId)){
            	QFilter qFilter = new QFilter("entryentity.id", "=", parententryid);
                DynamicObject parentObject = QueryServiceHelper.queryOne("cal_calculateoutrpt", "entryentity.billtypenum,entryentity.bizbillid", qFilter.toArray());
                formId = parentObject.getString("entryentity.billtypenum");
                billId = parentObject.getLong("entryentity.bizbillid");
            }
            // If even the parent has no bill type, no form is opened.
            if(StringUtils.isEmpty(formId))return;//无单据类型时不打开
            
            //按单据类型跳转至对应的单据
			if (formId.startsWith("cal_costadjust") || "cal_initbill".equals(formId)) {
			} else {
				// Any type other than cal_initbill or one starting with cal_costadjust opens as a
				// cost record subentity. For example, "cal_initbill" is kept, while any other bill
				// type is replaced.
				formId = "cal_costrecord_subentity";
			}
			if (formId.startsWith("cal_costadjust")) {
				// Every cal_costadjust variant opens on the single cost adjustment subentity form.
				formId = "cal_costadjust_subentity";
			}
			
			// The bill opens read-only in a new main tab, keyed by the business bill id.
			BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId(formId);
            showParameter.setPkId(billId);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(showParameter);

        }
    }

    /**
     * 工具栏按钮点击
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // linkMatrixDtlRpt returns at once for any key other than linkdtlbtn.
        this.linkMatrixDtlRpt(itemKey);
    }

    /**
     * 转译计算维度的值，把属性值转为可读取的含义
     */
    protected String translateValue(String[] divideBasis, Map<String, IDataEntityProperty> map, String divideValues) {
        // Input holds values separated by "&", each made of "_"-separated parts in key order.
        // Output joins parts with "+" and values with ";". For example, with a base data key then
        // a plain key, "0_A1&#_B2" becomes "空+A1;空+B2": 0 and "#" both show as 空. divideValues
        // must not be null.
        logger.info("CalculateOutRptPlugin_translateValue divideBasis==>{},divideValues==>{}", divideBasis,
                divideValues);
        String[] singleValues = divideValues.split("&");// 分割多个值
        StringBuilder sb = new StringBuilder();
        for (String singleValue : singleValues) {
            String[] values = singleValue.split("_");
            for (int i = 0; i < values.length; i++) {
                String value = values[i];
                // When the key list is empty or shorter than the part count, every part of that
                // value is skipped, so nothing is appended for it.
                if (divideBasis.length == 0 || divideBasis.length < values.length) {
                    continue;
                }
                String field = divideBasis[i];
                IDataEntityProperty property = map.get(field);
                BasedataProp prop = null;
                if (property instanceof BasedataProp) {
                    prop = (BasedataProp) property;
                    String entityId = prop.getBaseEntityId();
                    // The owner key is always looked up as an org, whatever base entity its
                    // property declares.
                    if("owner".equals(field)){
                    	entityId = "bos_org";//owner 字段按组织查询
                    }
                    // For base data keys, a blank part, "#" or the literal "null" shows as 空.
                    if (value.trim().isEmpty() || "#".equals(value) || "null".equals(value)) {//值为空、#或null时显示“空”
                        sb.append(ResManager.loadKDString("空", "CalculateOutRptPlugin_0", "fi-cal-formplugin"));
                    } else {
                        if("assist".equals(field)){//辅助属性直接显示值，0显示“空”
                        	// The assist id is shown as the raw number, without a lookup; 0 shows
                        	// as 空.
                        	Long id = Long.valueOf(value);
                        	if(id.equals(0L)){
                        		sb.append(ResManager.loadKDString("空", "CalculateOutRptPlugin_0", "fi-cal-formplugin"));
                        	}else{
                        		sb.append(value);
                        	}
                        }else{
	                        // A non-numeric part here makes Long.valueOf throw
	                        // NumberFormatException, which this method does not catch.
	                        Long id = Long.valueOf(value);
	                        if (id.equals(0L)) {
	                            sb.append(ResManager.loadKDString("空", "CalculateOutRptPlugin_0", "fi-cal-formplugin"));
	                        } else {
	                            //按基础资料查询名称显示
	                            DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(id, entityId);
	                            // If no record is found in the cache, the id itself is shown;
	                            // otherwise the name is shown, or the number when the name is
	                            // empty.
	                            if (obj == null) {//不存在显示ID
	                                sb.append(id);
	                            } else {//取名称显示，无名称取编码
	                                String name = obj.getString("name");
	                                if (!StringUtils.isEmpty(name)) {
	                                    sb.append(name);
	                                } else {
	                                    sb.append(obj.getString("number"));
	                                }
	                            }
	                        } 
                        }
                    }
                } else {
                    //非基础资料类型
                    if (value.trim().isEmpty() || "#".equals(value)) {
                        // For non-base-data keys, including keys with no property on
                        // cal_costrecord, a blank part or "#" shows as 空 and anything else is
                        // copied as is.
                        sb.append(ResManager.loadKDString("空", "CalculateOutRptPlugin_0", "fi-cal-formplugin"));
                    } else {
                        sb.append(value);
                    }
                }

                sb.append('+');//字段间以加号分开
            }

            // Replaces the trailing "+" of the finished value with ";".
            if (sb.length() > 0) {
                sb = sb.deleteCharAt(sb.length() - 1);
                sb.append(';');//多个值之间以分号分开。

            }

        }
        if (sb.length() > 0) {
            // Drops the final ";"; if nothing was appended, an empty string is returned.
            sb = sb.deleteCharAt(sb.length() - 1);
            return sb.toString();
        }
        return "";
    }

    /**
     * 获取核算维度的字符串
     *
     * @param caldimensionObj 模型中核算维度字段
     * @return 核算维度
     */
    protected String[] getCaldimensions(DynamicObject caldimensionObj) {
        String[] caldimension = null;
        // Falls back to the common setting's comma-separated dimension list when the report has
        // none.
        if (caldimensionObj == null) {
            //未设置时取公共设置的核算维度
            caldimension = CommonSettingHelper.getCalDimensionStr().split(",");
        } else {
            caldimension = caldimensionObj.getString("caldimension").split(",");
        }
        return caldimension;
    }

    /**
     * 获取所有字段的类型信息
     */
    protected Map<String, IDataEntityProperty> getPropertyTypeMap(String[] divideBasis, String[] caldimension) {
        // Properties are looked up on the cal_costrecord entity. A key that entity lacks maps to
        // null and is then treated as a non-base-data field. A key found in both lists simply maps
        // to the same property again.
        Map<String, IDataEntityProperty> map = new HashMap<>(32);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("cal_costrecord");
        for (String field : divideBasis) {
            BasedataProp property = (BasedataProp) entityType.findProperty("owner");
            String entityId = property.getBaseEntityId();
            map.put(field, entityType.findProperty(field));
        }
        for (String field : caldimension) {
            BasedataProp property = (BasedataProp) entityType.findProperty("owner");
            String entityId = property.getBaseEntityId();
            map.put(field, entityType.findProperty(field));
        }
        return map;
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The event source is cast to BillView to reach the model before the grid is filled.
        BillView view = (BillView) e.getSource();
        DynamicObject costAccount = (DynamicObject) view.getModel().getValue("costaccount");
        if (costAccount == null)
        	return;
        // Reports calculated by cost element keep their child rows; otherwise only top-level rows
        // stay.
        boolean calbycostelement = ParamsHelper.getCostElementByCostAccount(costAccount.getLong("id"));
        DynamicObjectCollection entryCol = view.getModel().getEntryEntity("entryentity");
        Iterator<DynamicObject>  it = entryCol.iterator();
        while (it.hasNext()) {
			DynamicObject entry = (DynamicObject) it.next();
			//不按成本要素核算时移除子级行
			if(!calbycostelement && entry.getLong("parententryid") != 0){
				// Rows are removed through the iterator, so the collection can change during the
				// loop; a non-zero parententryid marks a child row.
				it.remove();
			}
		}
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Clears the dirty flag so closing the report does not ask to save the translated values
        // written in afterBindData.
        this.getModel().setDataChanged(false);
    }

    /**
     * 连接至出库核算报告明细
     */
    private void linkMatrixDtlRpt(String itemKey) {
        // Only the linkdtlbtn button leads to the detail report.
        if (!"linkdtlbtn".equals(itemKey)) {
            return;
        }

        /** 1.权限控制 */
        Object calOrgId = ((DynamicObject) getModel().getValue("calorg")).getPkValue();
        Long userId = UserServiceHelper.getCurrentUserId();
        String entityName = "cal_calculateoutrpt";
        // Checks the current user's permission on cal_calculateoutrpt for the calculation org;
        // without it, a KDBizException stops the link.
        boolean hasPer = PermissionHelper.orgPermVerify(userId, entityName,
                "47150e89000000ac", (Long) calOrgId);
        if (!hasPer) {
            String msg = ResManager.loadKDString("无“出库核算报告”的“查询”权限，请联系管理员。",
                    "CalculateOutRptPlugin_1", "fi-cal-formplugin");
            throw new KDBizException(msg);
        }
        /** 2.传参 */
        FilterInfo filter = new FilterInfo();
        ReportQueryParam queryParam = new ReportQueryParam();

        /** 开始结束时间筛选传值 */
        Date calTime = (Date) this.getModel().getValue("caltime");
        FilterItemInfo startTimeItem = new FilterItemInfo();
        startTimeItem.setCompareType("=");
        startTimeItem.setPropName("starttimefilter");
        // Start and end time are the start and end of the calculation day, so the detail report
        // covers only that day.
        startTimeItem.setValue(DateUtils.getDayStartTime(calTime));
        filter.getFilterItems().add(startTimeItem);
        FilterItemInfo endTimeItem = new FilterItemInfo();
        endTimeItem.setCompareType("=");
        endTimeItem.setPropName("endtimefilter");
        endTimeItem.setValue(DateUtils.getDayEndTime(calTime));
        filter.getFilterItems().add(endTimeItem);

        /** 开始期间结束期间传值 */
        FilterItemInfo periodIdItem = new FilterItemInfo();
        periodIdItem.setCompareType("=");
        periodIdItem.setPropName("startperiodfilter");
        Object periodId = ((DynamicObject) getModel().getValue("period")).getPkValue();
        // Start and end period are both this report's period, which gives a one-period range.
        periodIdItem.setValue(periodId);
        filter.getFilterItems().add(periodIdItem);
        FilterItemInfo endPeriodIdItem = new FilterItemInfo();
        endPeriodIdItem.setCompareType("=");
        endPeriodIdItem.setPropName("endperiodfilter");
        endPeriodIdItem.setValue(periodId);
        filter.getFilterItems().add(endPeriodIdItem);

        /** 成本账簿传值 */
        FilterItemInfo acctItem = new FilterItemInfo();
        acctItem.setCompareType("=");
        acctItem.setPropName("mulcostaccountfilter");
        Object acctId = ((DynamicObject) getModel().getValue("costaccount")).getPkValue();
        acctItem.setValue(acctId);
        filter.getFilterItems().add(acctItem);

        /** 核算组织传值 */
        FilterItemInfo calOrgtItem = new FilterItemInfo();
        calOrgtItem.setCompareType("=");
        calOrgtItem.setPropName("mulcalorgfilter");
        calOrgtItem.setValue(calOrgId);
        filter.getFilterItems().add(calOrgtItem);

        /** 添加核算物料传值 */
        FilterItemInfo matIdItem = new FilterItemInfo();
        matIdItem.setCompareType(CompareTypeEnum.EQUAL.getId());
        matIdItem.setPropName("materialfilter");
        Object materialId = ((DynamicObject) getModel().getValue("material")).getPkValue();
        matIdItem.setValue(materialId);
        filter.getFilterItems().add(matIdItem);

        /**添加核算出库报告单  过滤条件*/
        FilterItemInfo rptIdItem = new FilterItemInfo();
        rptIdItem.setCompareType("=");
        rptIdItem.setPropName("rptidfilter");
        // Restricts the detail rows to this report by its id.
        rptIdItem.setValue(getModel().getValue("id"));
        filter.getFilterItems().add(rptIdItem);

        queryParam.setFilter(filter);
        Map<String, Object> custParamsMap = new HashMap<String, Object>(16);
        // The isLink custom parameter tells the detail report that it was opened through a link.
        custParamsMap.put("isLink", "TRUE");
        queryParam.setCustomParam(custParamsMap);

        /**成本要素汇总showsubsum*/
        FilterItemInfo showSubSumItem = new FilterItemInfo();
        showSubSumItem.setCompareType(CompareTypeEnum.EQUAL.getId());
        showSubSumItem.setPropName("showsubsum");
        Boolean calByCostElement = ParamsHelper.getCostElementByCostAccount((Long)acctId);
        // Cost-element subtotals are shown only when the cost account calculates by cost element.
        showSubSumItem.setValue(calByCostElement);
        filter.getFilterItems().add(showSubSumItem);

        /** 3.显示表单 */
        ReportShowParameter showParameter = new ReportShowParameter();
        showParameter.setFormId("cal_caloutrpt_dtl_rpt");
        showParameter.setQueryParam(queryParam);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    private void setMatrixLinkVisible(){
        // The matrix value is unboxed to a primitive, so the field must hold a Boolean.
        boolean isMatrix = (boolean)getModel().getValue("matrix");
        Boolean writeDtlRpt = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.MATRIX_WRITE_DTLRPT);
        boolean showDtlBtn = false;
        if(isMatrix && writeDtlRpt){
            showDtlBtn = true;
        }
        getView().setVisible(showDtlBtn,new String[]{"linkdtlbtn"});
    }

}
