package kd.fi.cal.formplugin.summary;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.enums.CostAdjustBillDiffTypeEnum;
import kd.fi.cal.common.enums.SumTypeEnum;
import kd.fi.cal.common.helper.BillNoHelper;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.PermissionHelper;
import kd.fi.cal.common.helper.ReportF7Helper;
import kd.fi.cal.common.helper.SCMHelper;
import kd.fi.cal.common.util.DateUtils;
import kd.fi.cal.formplugin.calculate.in.MatFromToFilter;
import kd.fi.cal.formplugin.queryscheme.SchemeSettingPlugin;

/**
 * Form plugin for summarising period-end cost balances: it builds the balance and cost-adjustment
 * query filters, limits each F7 lookup by the filters chosen before it, and creates
 * cost-adjustment bill heads.
 */
public class ExceCostSummaryBillPlugin extends SchemeSettingPlugin implements BeforeF7SelectListener,ClickListener, HyperLinkClickListener, ProgresssListener{
	/**
	 * 将row按组字段取值，并在末尾追加期间、币别、金额、业务类型、单据类型等6列。
	 * @param row  sql执行结果，row
	 * @param fieldsList   group by 后面的字段的集合
	 * @return 行数据数组
	 */
	private Object[] getGroupVsRowArray(Row row, List<String> fieldsList) {
		int size = fieldsList.size();
		// Group-by values come first, in list order, followed by six fixed columns; with three
		// group fields the array has 9 slots and the negated cost lands at index 6.
		Object[] resultArrays = new Object[6 + size];
		int i = 0;
		for(String field : fieldsList){
			Object value = row.get(field);
			if("exportflag".equals(field) && value == null){ // 对于出口标志  如果为空，则默认加上"内销"的标志
				value = "B";
			}
			resultArrays[i] = value;
			i++;
		}
		
		// The period and currency values are the string keys cached by chkInputBeforeQuery and
		// loadCurrencyData, so those must run first.
		resultArrays[size + 0]  = getPageCache().get("periodfilter");
		resultArrays[size + 1]  = getPageCache().get("currencyfilter");
		resultArrays[size + 2]  = BigDecimal.ZERO;
		BigDecimal periodendactualcost = row.getBigDecimal("periodendactualcost");
		// The row must carry a non-null periodendactualcost, or subtract throws. An end cost of
		// 120.50 is written as -120.50.
		resultArrays[size + 3]  = BigDecimal.ZERO.subtract(periodendactualcost);
		resultArrays[size + 4]  = getPageCache().get("biztype");
		resultArrays[size + 5]  = getPageCache().get("billtype");
		
		return resultArrays;
	}
	
	/**
	 * 查询前校验必填项
	 */
	private void chkInputBeforeQuery() {
		Object calOrg = getModel().getValue("calorgfilter");
		Object costaccount =  getModel().getValue("costaccountfilter");
		DynamicObject period = (DynamicObject) getModel().getValue("periodfilter");
		Object sumType = getModel().getValue("sumType");
		Object partitionSize = getModel().getValue("partitionsize");
		
		// Fields are checked in a fixed order and only the first missing one is reported. A
		// partition size of zero is rejected like an empty one.
		if (calOrg == null) {
			throw new KDBizException(ResManager.loadKDString("\u8bf7\u8f93\u5165\u6838\u7b97\u7ec4\u7ec7\u3002", "ExceCostSummaryBillPlugin_21", "fi-cal-formplugin", new Object[0]));
		}else if (costaccount == null) {
			throw new KDBizException(ResManager.loadKDString("\u8bf7\u8f93\u5165\u6210\u672c\u8d26\u7c3f\u3002", "ExceCostSummaryBillPlugin_22", "fi-cal-formplugin", new Object[0]));
		}else if (period == null) {
			throw new KDBizException(ResManager.loadKDString("\u8bf7\u8f93\u5165\u4f1a\u8ba1\u671f\u95f4\u3002", "ExceCostSummaryBillPlugin_23", "fi-cal-formplugin", new Object[0]));
		}else if (sumType == null) {
			throw new KDBizException(ResManager.loadKDString("\u8bf7\u8f93\u5165\u6c47\u603b\u4f9d\u636e\u3002", "ExceCostSummaryBillPlugin_24", "fi-cal-formplugin", new Object[0]));
		}else if (partitionSize == null || ((Integer)partitionSize).intValue() == 0) {
			throw new KDBizException(ResManager.loadKDString("\u5206\u9875\u6761\u6570\u4e0d\u80fd\u4e3a\u7a7a\u3002", "ExceCostSummaryBillPlugin_36", "fi-cal-formplugin", new Object[0]));
		}
		
		// buildBalanceFilter reads this cached sumType when fromButton is true, so this check must
		// run before that call.
		getPageCache().put("sumType", sumType.toString());
		getPageCache().put("periodfilter", period.getPkValue().toString());
	}
	/**
	 * 根据 核算策略 带出 币别 和 精度 设置到cache里。
	 */
	private void loadCurrencyData(String policyID) {
		// The policy must exist, because its currency is read without a null check.
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(policyID, "cal_bd_calpolicy");
		DynamicObject currency = obj.getDynamicObject("currency");
		Long currencyid = obj.getDynamicObject("currency").getLong("id");
		getPageCache().put("currencyfilter", currencyid.toString());
		// The page cache holds only strings, so the precision is stored as text and must be parsed
		// back by readers.
		getPageCache().put("amtPrecision", String.valueOf(currency.getInt("amtprecision")));
		
		getModel().setValue("currencyfilter", currencyid);
		getView().updateView("currencyfilter");
	}
	
	/**
	 * Returns three filters: [0] for balance rows, [1] for cost-adjustment bills using entryentity
	 * paths, [2] holding only the quantity and amount conditions. Every selection is applied to
	 * both [0] and [1], each with its own field path.
	 */
	private QFilter[] buildBalanceFilter(DynamicObject dataEntity, boolean fromButton) {
		DynamicObject calOrgFilter = dataEntity.getDynamicObject("calorgfilter");
		DynamicObject costAccountFilter = dataEntity.getDynamicObject("costaccountfilter");
		DynamicObject periodFilter = dataEntity.getDynamicObject("periodfilter");
		DynamicObjectCollection storageorgunitFilter = dataEntity.getDynamicObjectCollection("storageorgunitfilter");
		DynamicObjectCollection warehouseFilter = dataEntity.getDynamicObjectCollection("warehousefilter");
		DynamicObjectCollection locationFilter = dataEntity.getDynamicObjectCollection("locationfilter");
		String lotFilter = dataEntity.getString("lotfilter");
		DynamicObjectCollection projectFilter = dataEntity.getDynamicObjectCollection("projectfilter");
		DynamicObjectCollection configuredcodeFilter = dataEntity.getDynamicObjectCollection("configuredcodefilter");
		DynamicObjectCollection calRangeFilter = dataEntity.getDynamicObjectCollection("calrangefilter");
		
		QFilter filter = getBaseFilter(calOrgFilter.getLong("id"), costAccountFilter.getLong("id"));
		// A separate instance is needed because and() is called without using its result, so the
		// two filters must not share state.
		QFilter filter_costAdj = getBaseFilter(calOrgFilter.getLong("id"), costAccountFilter.getLong("id"));
		
		Set<Object> pkSet;
		if(null != storageorgunitFilter && storageorgunitFilter.size() > 0){
			pkSet = getMulDataPK(storageorgunitFilter);
			filter.and(new QFilter("storageorgunit", "in", pkSet));
			filter_costAdj.and(new QFilter("entryentity.storageorgunit", "in", pkSet));
		}
		if(null != warehouseFilter && warehouseFilter.size() > 0){
			pkSet = getMulDataPK(warehouseFilter);
			filter.and(new QFilter("warehouse", "in", pkSet));
			filter_costAdj.and(new QFilter("entryentity.warehouse", "in", pkSet));
		}
		if(null != locationFilter && locationFilter.size() > 0){
			pkSet = getMulDataPK(locationFilter);
			filter.and(new QFilter("location", "in", pkSet));
			filter_costAdj.and(new QFilter("entryentity.location", "in", pkSet));
		}
		if(null != periodFilter){
			// Periods are encoded as year*100+number, so period 7 of year Y becomes Y*100+7. A
			// balance row covers its period up to, but not including, endperiod.
			int period = periodFilter.getInt("periodyear")*100 + periodFilter.getInt("periodnumber");
			filter.and("period", "<=", period);
			filter.and("endperiod", ">", period);
			// Adjustment bills match the period by primary key, not by the encoded number.
			filter_costAdj.and("period", "=", periodFilter.getPkValue());
		}
		
		if(StringUtils.isNotEmpty(lotFilter)){
			// Lots are entered as ';'-separated text; duplicates collapse in the set.
			String[] split = lotFilter.split(";");
			Set<String> lotSet = new HashSet<String>(split.length);
			lotSet.addAll(Arrays.asList(split));
			filter.and("lot", "in", lotSet);
			filter_costAdj.and("entryentity.lot", "in", lotSet);
		}
		if(null != projectFilter && projectFilter.size() > 0){
			pkSet = getMulDataPK(projectFilter);
			filter.and("project", "in", pkSet);
			filter_costAdj.and("entryentity.project", "in", pkSet);
		}
		if(null != configuredcodeFilter && configuredcodeFilter.size() > 0){
			pkSet = getMulDataPK(configuredcodeFilter);
			filter.and("configuredcode", "in", pkSet);
			filter_costAdj.and("entryentity.configuredcode", "in", pkSet);
		}
		if(null != calRangeFilter && calRangeFilter.size() > 0){
			pkSet = getMulDataPK(calRangeFilter);
			filter.and("calrange", "in", pkSet);
			filter_costAdj.and("entryentity.calrange", "in", pkSet);
		}
		
		String periodEndActualCostField = "periodendactualcost";
		String periodEndQtyField = "periodendqty";
		boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
		
		// The new balance model keeps end cost and quantity under different column names.
		if(isNewBalance){
			periodEndActualCostField = "actualcost_bal";
			periodEndQtyField = "baseqty_bal";
		}
		// Standard-cost accounts are left out of both queries.
		filter.and(new QFilter("accounttype", "<>", AccountTypeEnum.STANDARDCOST.getValue()));
		filter_costAdj.and(new QFilter("entryentity.accounttype", "<>", AccountTypeEnum.STANDARDCOST.getValue()));
		
		//期末数量、金额过滤条件
		QFilter qty_amt_filter=QFilter.of("1=1");
		
		if(fromButton){
			String quantityFilter = dataEntity.getString("quantityfilter");
			String amountFilter = dataEntity.getString("amountfilter");
			String sumType = getPageCache().get("sumType");
			boolean balCompress = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_BAL_DATA_COMPRESSION);
			
			// End-balance conditions apply only to a detailed summary on the new balance model
			// without compression. Codes B–E map to =0, !=0, >0 and <0; any other code adds no
			// condition.
			if(SumTypeEnum.DETAILED.getValue().equals(sumType)
					&& isNewBalance && !balCompress){
				if("B".equals(amountFilter)){//期末金额 为0
					filter.and(new QFilter(periodEndActualCostField, "=", 0));
					qty_amt_filter.and(new QFilter(periodEndActualCostField, "=", 0));
				}else if("C".equals(amountFilter)){//期末金额 不为0
					filter.and(new QFilter(periodEndActualCostField, "!=", 0));
					qty_amt_filter.and(new QFilter(periodEndActualCostField, "!=", 0));
				}else if("D".equals(amountFilter)){//期末金额 大于0
					filter.and(new QFilter(periodEndActualCostField, ">", 0));
					qty_amt_filter.and(new QFilter(periodEndActualCostField, ">", 0));
				}else if("E".equals(amountFilter)){//期末金额 小于0
					filter.and(new QFilter(periodEndActualCostField, "<", 0));
					qty_amt_filter.and(new QFilter(periodEndActualCostField, "<", 0));
				}
				if("B".equals(quantityFilter)){//期末数量 为0
					filter.and(new QFilter(periodEndQtyField, "=", 0));
					qty_amt_filter.and(new QFilter(periodEndQtyField, "=", 0));
				}else if("C".equals(quantityFilter)){//期末数量 不为0
					filter.and(new QFilter(periodEndQtyField, "!=", 0));
					qty_amt_filter.and(new QFilter(periodEndQtyField, "!=", 0));
				}else if("D".equals(quantityFilter)){//期末数量 大于0
					filter.and(new QFilter(periodEndQtyField, ">", 0));
					qty_amt_filter.and(new QFilter(periodEndQtyField, ">", 0));
				}else if("E".equals(quantityFilter)){//期末数量 小于0
					filter.and(new QFilter(periodEndQtyField, "<", 0));
					qty_amt_filter.and(new QFilter(periodEndQtyField, "<", 0));
				}
			}
		}
		
		DynamicObjectCollection materialFrom = getModel().getDataEntity().getDynamicObjectCollection("materialfrom");
		DynamicObject materialTo = getModel().getDataEntity().getDynamicObject("materialto");
		String matProp = "material";
		// The same material range is applied to both queries, each with its own property path.
		QFilter matFilter = new MatFromToFilter().getMatFilter(materialFrom, materialTo, matProp);
		filter.and(matFilter);
		
		matProp = "entryentity.material";
		QFilter matFilter_adj = new MatFromToFilter().getMatFilter(materialFrom, materialTo, matProp);
		filter_costAdj.and(matFilter_adj);
		
		return new QFilter[] {filter, filter_costAdj, qty_amt_filter};
	}

	private QFilter getBaseFilter(long orgID, long costAccountID){
		QFilter filter = new QFilter("calorg","=", orgID);
		filter.and(new QFilter("costaccount","=",costAccountID));
		
		return filter;
	}

	/**
	 * Each entry's fbasedataid must be non-null. Duplicate keys collapse into one.
	 */
	private Set<Object> getMulDataPK(DynamicObjectCollection mulColls) {
		int size = mulColls.size();
		Set<Object> pkSet = new HashSet<>(size);
		for(int i = 0; i < size ; i++){
			Object pk = ((DynamicObject) mulColls.get(i)).getDynamicObject("fbasedataid").getPkValue();
			pkSet.add(pk);
		}
		
		return pkSet;
	}
	
	private void materialFromChange() {
		DynamicObjectCollection materialFrom = getModel().getDataEntity().getDynamicObjectCollection("materialfrom");
		int size = materialFrom.size();
		
		// setValue runs inside beginInit/endInit so it fires no change events; that is why
		// updateView is called afterwards.
		getModel().beginInit();
		// With several "from" materials a "to" bound has no meaning, so it is cleared and locked.
		// A single "from" material is copied into it, and an empty list clears it.
		if(size > 1){
			getModel().setValue("materialto", null);
			getView().setEnable(false, new String[]{"materialto"});
		}else{
			if(materialFrom.size() == 1){
				getModel().setValue("materialto", ((DynamicObject)materialFrom.get(0)).getDynamicObject("fbasedataid").getPkValue());
			}else{
				getModel().setValue("materialto", null);
			}
			getView().setEnable(true, new String[]{"materialto"});
		}
		getModel().endInit();
		
		getView().updateView("materialto");
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		String sourceID = event.getProperty().getName();		ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
		
		if ("calorgfilter".equals(sourceID)) {//过滤核算组织
			long userId = Long.parseLong(RequestContext.get().getUserId());
			List<Long> calorgList = PermissionHelper.getUserPermOrgs(userId, "cal_excebalancesumlist", "47150e89000000ac");
			// A null list leaves the lookup unfiltered.
			if(calorgList != null){
				QFilter qf = new QFilter("id", "in", calorgList);
				showParameter.getListFilterParameter().setFilter(qf);
			}
		} else if ("costaccountfilter".equals(sourceID)) {// 过滤成本账簿，通过核算组织
			DynamicObject calOrg = (DynamicObject) getModel().getDataEntity().getDynamicObject("calorgfilter");
			if (calOrg == null) {
				throw new KDBizException(ResManager.loadKDString("\u8bf7\u8f93\u5165\u6838\u7b97\u7ec4\u7ec7\u3002", "ExceCostSummaryBillPlugin_25", "fi-cal-formplugin", new Object[0]));
			}
			QFilter qf = new QFilter("calorg","=",calOrg.getPkValue());
			showParameter.getListFilterParameter().setFilter(qf);
		} else if ("storageorgunitfilter".equals(sourceID)) {//过滤库存组织，通过核算组织
			DynamicObject calOrg = (DynamicObject) getModel().getDataEntity().getDynamicObject("calorgfilter");
			List<Long> storageOrgIdList = new ArrayList<Long>();
			if(null != calOrg){
				storageOrgIdList = OrgHelper.getStorageOrgUnitByCalOrg(calOrg.getLong("id"));
			}
			
			QFilter qf = new QFilter("id","in",storageOrgIdList);
			showParameter.getListFilterParameter().setFilter(qf);
			
		} else if ("warehousefilter".equals(sourceID)) {// 过滤仓库，通过库存组织
			DynamicObjectCollection storageOrgs = (DynamicObjectCollection) getModel().getValue("storageorgunitfilter");
			DynamicObject calOrg = (DynamicObject)getModel().getValue("calorgfilter");
			// An id of -1 is the fallback used when the helper returns no warehouse ids.
			QFilter q = new QFilter("id","=",-1L);
			Set<Object> set = ReportF7Helper.beforeF7Warehouse(storageOrgs, calOrg);
			if(set.size()>0){
				q = new QFilter("id","in",set);
			}
			// Clearing the existing filters and the org id makes this filter the only restriction.
			showParameter.setUseOrgId(0L);
			List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
			qFilters.clear();
			qFilters.add(q);
		} else if("locationfilter".equals(sourceID)) {// 过滤库位，通过仓库
			DynamicObjectCollection warehouses = (DynamicObjectCollection) getModel().getValue("warehousefilter");
			QFilter q = new QFilter("id", "=", -1L);
			if (warehouses != null && warehouses.size() > 0) {
				Set<Object> set = new HashSet(16);
				for (DynamicObject info : warehouses) {
					set.add(info.getDynamicObject("fbasedataid").getLong("id"));
				}
				q = new QFilter("id", "in", SCMHelper.getAllLocationIDs(set.toArray()));
			}
			showParameter.getListFilterParameter().setFilter(q);
		} else if ("periodfilter".equals(sourceID)) {// 过滤会计期间,通过成本账簿
			DynamicObject costAccountInfo = (DynamicObject) getModel().getDataEntity().getDynamicObject("costaccountfilter");
			QFilter q = PeriodHelper.getCostAccountNextPeriodQf(costAccountInfo);
			if (q == null) {
				// Without a period filter for the cost account, the lookup shows nothing.
				q = QFilter.of("1!=1");
			}
			showParameter.getListFilterParameter().setFilter(q);
		} else if ("billtype".equals(sourceID)) {
			int rowIndex = getModel().getEntryCurrentRowIndex("entryentity");
			String biztype = (String)getModel().getValue("biztype", rowIndex);
			DynamicObject setting = CommonSettingHelper.getSettingObj();
			DynamicObjectCollection billTypes = null;
			// The bill-type filter applies only once the current row has a biztype: A uses the
			// in-bill types and B the out-bill types. Any other code yields an empty id set.
			if (biztype != null) {
				if (biztype.equals("A")) {
					billTypes = setting.getDynamicObjectCollection("calinbilltypes");
				} else if (biztype.equals("B")) {
					billTypes = setting.getDynamicObjectCollection("caloutbilltypes");
				}
				Set<Long> billTypeIds = new HashSet(16);
				if (billTypes != null) {
					DynamicObject billType = null;
					for (int i = 0; i <  billTypes.size(); i++) {
						billType = (DynamicObject)billTypes.get(i);
						// Setting entries without a base-data reference are skipped.
						if(billType.getDynamicObject("fbasedataid") != null){
							billTypeIds.add((Long)billType.getDynamicObject("fbasedataid").getPkValue());
						}
					}
				}
				QFilter q = new QFilter("id","in",billTypeIds);
				showParameter.getListFilterParameter().setFilter(q);
			}
		} else if ("materialfrom".equals(sourceID) || "materialto".equals(sourceID)) {
			ReportF7Helper.beforeF7Select4Material(event);
		} else if ("calrangefilter".equals(sourceID)) {//过滤核算范围，通过成本账簿
			DynamicObject costAccountInfo = (DynamicObject) getModel().getDataEntity().getDynamicObject("costaccountfilter");
			if (null != costAccountInfo) {
				QFilter q = new QFilter("costaccount", "=", costAccountInfo.getPkValue());
				showParameter.getListFilterParameter().setFilter(q);
			}
		}
	}
	
	/**
	 * Creates an unsaved adjustment head for the current org and cost account. The flag chooses
	 * which entity is instantiated.
	 */
	private DynamicObject createCostAdjustHead(String biztype,Long billtype,boolean costElementByCostAccount){
		
		DynamicObject costAccount = (DynamicObject) getModel().getDataEntity().getDynamicObject("costaccountfilter");
		DynamicObject calorg = (DynamicObject) getModel().getDataEntity().getDynamicObject("calorgfilter");
		
		DynamicObject costAdjustBill;
		if(costElementByCostAccount){
			costAdjustBill  = BusinessDataServiceHelper.newDynamicObject("cal_costadjust_subentity");
		}else{
			costAdjustBill  = BusinessDataServiceHelper.newDynamicObject("cal_costadjustbill");
		}
		costAdjustBill.set("currency", getPageCache().get("currencyfilter"));//取核算策略币别
		Date perioddate = PeriodHelper.getCurrentPeriodenddate(costAccount.getLong("id"));
		// Business and booking dates are both set to the end date of the cost account's current
		// period.
		costAdjustBill.set("bizdate", perioddate);
		costAdjustBill.set("bookdate", perioddate);
		costAdjustBill.set("billstatus", "B");
		costAdjustBill.set("createtype", CostAdjustBillDiffTypeEnum.ACT_COST.getValue());
		costAdjustBill.set("createtype", CostAdjustBilCreateTypeEnum.END_BAL_BILL.getValue());
		costAdjustBill.set("costaccount", costAccount.getLong("id"));
		costAdjustBill.set("calorg", calorg.getLong("id"));
		costAdjustBill.set("creator", getPageCache().get("userId"));
		costAdjustBill.set("createtime", DateUtils.getCurrentSystemDate());
		costAdjustBill.set("biztype", biztype);
		costAdjustBill.set("billtype", billtype);
		// Counterparty type is supplier for biztype A and customer for every other value.
		if("A".equals(biztype)){
			costAdjustBill.set("cstype", "bd_supplier");
		}else{
			costAdjustBill.set("cstype", "bd_customer");
		}
		
		// The bill number is requested only after all fields are set, since the helper receives
		// the populated object.
		String number = BillNoHelper.getBillNo("cal_costadjust_subentity", costAdjustBill, calorg.getPkValue().toString());
		costAdjustBill.set("billno", number);
		return costAdjustBill;
		
	}
}
