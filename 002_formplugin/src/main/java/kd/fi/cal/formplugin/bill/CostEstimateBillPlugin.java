/*
 * Drives a cost estimate bill form that spreads each expense line's estimated amount over cost
 * record details. When the bill is shown, a multi-select list of cost details is embedded in a
 * container, and its page id is kept in the page cache so later steps can read the filtered or
 * selected rows. Choosing an accounting organization sets the standard currency and exchange
 * table, and those two values feed every conversion from expense currency and every share
 * calculation. When the estimate operation succeeds, the bill is checked and the result entry is
 * rebuilt with one row per cost detail. Each result row gets one sub-row per expense line,
 * mirrored into numbered column groups that the user can edit afterwards.
 */
package kd.fi.cal.formplugin.bill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.fi.cal.business.matchrule.MatchResult;
import kd.fi.cal.business.matchrule.MatchRuleAlgorithm;
import kd.fi.cal.business.sharemodel.AmtShareModel;
import kd.fi.cal.business.sharemodel.AmtShareParams;
import kd.fi.cal.business.sharemodel.IStandardAmtExchange;
import kd.fi.cal.business.sharemodel.StandardAmtExchange;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.PermissionHelper;

/**
 * Listens to its own F7 selection events; registerListener adds it to four basedata fields, and
 * beforeF7Select sends each one to a filter or a check.
 */
public class CostEstimateBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

	/**
	 * Page cache key for the embedded cost detail list's page id; showCostDetailView writes it and
	 * getChildDetailList reads it.
	 */
	private static final String COSTRECORDDETAIL_PAGEID = "COSTRECORDDETAIL_PAGEID";
	private static final String COSTDETALAP = "costdetailap";
	private static final String BAR_DIVIDE = "bar_divide";
	private static final String OP_ESTIMATE = "estimate";
	private static final String BAR_SETTING = "bar_setting";
	private static final String SHARETYPE = "sharetype";
	private static final String MATCHRULE = "matchrule";
	private static final String ESTIMATEDATE = "estimatedate";
	private static final String SHAREAMT = "shareamt";
	private static final String SHAREAMOUNT = "shareamount";
	private static final String SHARETAXAMT = "sharetaxamt";
	private static final String SHARETAXAMOUNT = "sharetaxamount";
	private static final String STANDARDCURRENCY = "standardcurrency";
	private static final String EXRATETABLE = "exratetable";
	private static final String CONVERTMODE = "convertmode";
	private static final String CALORG = "calorg";
	/**
	 * Holds the same text as the literal key getCurrentUserCalOrgIds uses to cache the permitted
	 * organization ids as JSON.
	 */
	private static final String CALORGIDKEY = "calorgidkey";

	private static final String EXPENSEENTITY = "expenseentity";
	private static final String ESTIMATESTANDARD = "estimatestandard";
	private static final String AMOUNT = "amount";
	private static final String TAXAMOUNT = "taxamount";
	private static final String EXPENSECURRENCY = "expensecurrency";
	private static final String LOCALCURRENCY = "localcurrency";
	private static final String EXPENSEITEM = "expenseitem";
	private static final String RATE = "rate";
	private static final String EXRATEDATE = "exratedate";
	private static final String INTERCOSTAMT = "intercostamt";
	private static final String ESTIMATEAMOUNT = "estimateamount";
	private static final String ESTIMATETAXAMOUNT = "estimatetaxamount";
	private static final String ASSTACTYPE = "asstacttype";
	private static final String ASSTACT = "asstact";

	private static final String ENTRYBARAP = "entrybarap";

	private static final String RESULTENTITY = "resultentity";
	/**
	 * Result entry column names are a prefix plus an expense line's seq, so seq 2 maps to column
	 * group "exitemgroup2" and fields such as "preshareamt2" and "preshareamount2".
	 */
	private static final String PREFIX_EXITEMGROUP = "exitemgroup";
	private static final String PREFIX_SHAREAMT = "preshareamt";
	private static final String PREFIX_SHARETAXAMT = "presharetaxamt";
	private static final String PREFIX_SHAREAMOUNT = "preshareamount";
	private static final String PREFIX_SHARETAXAMOUNT = "presharetaxamount";

	private static final String CURRENCY = "currency";
	private static final String COSTDETAIL = "costdetail";
	private static final String CALENTRYID = "calentryid";
	private static final String ISDIRECT = "isdirect";

	private static final String SUBRESULTENTITY = "subresultentity";
	private static final String EXITEMSEQ = "exitemseq";
	private static final String SHAREDETAILAMT = "sharedetailamt";
	private static final String SHAREDETAILTAXAMT = "sharedetailtaxamt";
	private static final String SHAREDETAILAMOUNT = "sharedetailamount";
	private static final String SHAREDETAILTAXAMOUNT = "sharedetailtaxamount";
	private static final String SHAREDETAILEXITEM = "sharedetailexitem";
	private static final String SHAREDETAILATYPE = "sharedetailatype";
	private static final String SHAREDETAILASSTAT = "sharedetailasstact";

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		initExpenseStandard();
		String status = (String)this.getModel().getValue("billstatus");
		showCostDetailView();
		//单据为暂存时，隐藏结果分录中的所有费用项目列
		if("A".equals(status)) {
			// Starting at 1 hides column groups 1 through 10, so a draft shows no per-expense
			// columns.
			hideResultExItem(1);
		}
		
		// Returns null when there is no parent page, which is why the null check comes before the
		// entity id comparison.
		IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
		
		if (null != parentView && "botp_lookuptracker".equals(parentView.getEntityId())) {
			this.getView().setVisible(Boolean.FALSE, BAR_DIVIDE);
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		if (BAR_SETTING.equals(key)) {
			DynamicObject calOrg = (DynamicObject) this.getModel().getValue(CALORG);
			if (calOrg == null) {
				throw new KDBizException(ResManager.loadKDString("核算组织为空", "FeeShareParent_0", "fi-cal-formplugin"));
			}
			Long userId = Long.valueOf(RequestContext.get().getUserId());
			if (!PermissionHelper.orgPermVerify(userId, "cal_costestimatebill", "0EMSP8HW1NIH",
					calOrg.getLong("id"))) {
				throw new KDBizException(
						ResManager.loadKDString("请配置暂估的权限。", "CostEstimateBillPlugin_18", "fi-cal-formplugin"));
			}
			showEstimateSettingView();
			return;
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String key = e.getOperateKey();
		if (OP_ESTIMATE.equals(key) && e.getOperationResult().isSuccess()) {
			estimateCost();
			return;
		}
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		List<Long> calorgids = getCurrentUserCalOrgIds();
		Long defaultorgid = calorgids==null || calorgids.size()==0 ? null : (Long) calorgids.get(0);
		IDataModel model = this.getModel();
		model.setValue(CALORG, defaultorgid);

		// Reads the organization back from the model because setValue took only the id, and
		// changeStandardByCalOrg needs the loaded object.
		if (defaultorgid != null)
			changeStandardByCalOrg((DynamicObject) model.getValue(CALORG));
	}

	/**
	 * Finds the accounting system record whose base accounting org is the given organization and
	 * copies its base currency and exchange table; with no record both fields are cleared, and an
	 * expense currency then cannot be picked.
	 */
	protected void changeStandardByCalOrg(DynamicObject calOrg) {

		DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache("bd_accountingsys_base",
				new QFilter("baseacctorg.id", "=", calOrg.getPkValue()).toArray());
		IDataModel model = this.getModel();

		if (obj == null) {
			model.setValue(STANDARDCURRENCY, null);
			model.setValue(EXRATETABLE, null);
			return;
		}
		model.setValue(STANDARDCURRENCY, obj.getDynamicObject("basecurrrency").getPkValue());
		model.setValue(EXRATETABLE, obj.getDynamicObject("exratetable").getPkValue());
	}
	
	/**
	 * Computed once per page and then served from the page cache as JSON; an empty list is cached
	 * too, so later calls skip the queries.
	 */
	protected List<Long> getCurrentUserCalOrgIds() {
		IPageCache cache = this.getPageCache();
		String idstr = cache.get("calorgidkey");
		if (idstr != null) {
			return SerializationUtils.fromJsonString(idstr, List.class);
		}

		Long userId = Long.valueOf(RequestContext.get().getUserId());
		List<Long> idlist = PermissionHelper.getUserPermOrgs(userId, "cal_costestimatebill", "47150e89000000ac");
		
		// When the permission helper returns null, the list falls back to every organization in
		// the accounting view.
		if (idlist == null) {
			 idlist = OrgUnitServiceHelper.getAllOrg(OrgViewTypeEnum.IS_ACCOUNTING.getViewType());
		}
		if(idlist.size()==0){
			cache.put("calorgidkey", SerializationUtils.toJsonString(idlist));
			return idlist;
		}

		// Keeps only ids whose organization pattern type is "1" or "2", and the loaded ids replace
		// the list's previous contents.
		QFilter filter = new QFilter("id", "in", idlist);
		filter.and(new QFilter("orgpattern.patterntype", "in", new String[] { "1", "2" }));

		DynamicObject[] orgs = BusinessDataServiceHelper.load("bos_org", "id",
				new QFilter[] { filter});
		idlist.clear();
		for (DynamicObject org : orgs) {
			idlist.add(Long.valueOf(org.getLong("id")));
		}
		cache.put("calorgidkey", SerializationUtils.toJsonString(idlist));
		return idlist;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		ChangeData data = e.getChangeSet()[0];
		int rowIndex = data.getRowIndex();
		Object oldvalue = data.getOldValue();
		Object newvalue = data.getNewValue();
		IDataModel model = getModel();
		if (SHARETYPE.equals(key)) {
			// A new share type makes the old match rule and list selection meaningless;
			// sendFormAction pushes the cleared selection to the embedded list on the client.
			ListView listview = getChildDetailList();
			listview.clearSelection();
			this.getModel().setValue(MATCHRULE, null);
			this.getView().sendFormAction(listview);
		} else if (CALORG.equals(key)) {
			// An empty organization is not accepted; the previous value is put back and a tip is
			// shown.
			if (newvalue == null) {
				this.getModel().setValue(CALORG, ((DynamicObject) oldvalue).getPkValue());
				this.getView().showTipNotification(ResManager.loadKDString("请输入核算组织。", "CostEstimateBillPlugin_0", "fi-cal-formplugin"));
				return;
			}
			
			// A new organization changes the standard currency, so expense and result data are
			// discarded, one blank expense row is added, all column groups are hidden and the cost
			// detail list is reloaded.
			changeStandardByCalOrg((DynamicObject)newvalue);
			model.deleteEntryData(EXPENSEENTITY);
			model.createNewEntryRow(EXPENSEENTITY);
			model.deleteEntryData(RESULTENTITY);
			model.deleteEntryData(SUBRESULTENTITY);
			hideResultExItem(1);
			refreshChildList();
		} else if (EXPENSECURRENCY.equals(key)) {
			DynamicObject exchangeTable = (DynamicObject) model.getValue("exratetable");
			DynamicObject standardCurrency = (DynamicObject) model.getValue("standardcurrency");
			DynamicObject expenseCurrency = (DynamicObject) model.getValue("expensecurrency", rowIndex);
			BigDecimal amount = (BigDecimal) model.getValue("amount", rowIndex);
			Date estimatedate = (Date) model.getValue(ESTIMATEDATE);

			BigDecimal exRate = null;

			// The same currency needs no lookup, so the rate is 1. A cleared expense currency gives
			// no rate.
			if (expenseCurrency == null) {
				exRate = null;
			} else if (standardCurrency.getPkValue().equals(expenseCurrency.getPkValue())) {
				exRate = BigDecimal.ONE;
			} else {
				exRate = BaseDataServiceHelper.getExchangeRate(exchangeTable.getLong("id"),
						expenseCurrency.getLong("id"), standardCurrency.getLong("id"), estimatedate);
			}
			
			// A missing rate becomes zero, so the estimate amount is 0 rather than a failure on
			// the multiply.
			exRate = exRate == null ? BigDecimal.ZERO : exRate;
			// Rounded half up to the standard currency's amount precision; for example, amount 100
			// at rate 6.5 with precision 2 gives 650.00, and 10.005 at rate 1 gives 10.01.
			BigDecimal estimateamount = amount.multiply(exRate).setScale(standardCurrency.getInt("amtprecision"),
					RoundingMode.HALF_UP);
			model.setValue("rate", exRate, rowIndex);
			model.setValue("estimateamount", estimateamount, rowIndex);

		} else if (AMOUNT.equals(key)) {
			// An amount change reuses the rate already stored on the row, so there is no exchange
			// lookup here.
			DynamicObject standardCurrency = (DynamicObject) model.getValue("standardcurrency");
			BigDecimal amount = (BigDecimal) model.getValue("amount", rowIndex);
			BigDecimal exRate = (BigDecimal) model.getValue("rate", rowIndex);
			BigDecimal estimateamount = amount.multiply(exRate).setScale(standardCurrency.getInt("amtprecision"),
					RoundingMode.HALF_UP);
			model.setValue("estimateamount", estimateamount, rowIndex);

		} else if (key.startsWith(PREFIX_SHAREAMOUNT)) {
			shareAmountChange(key, e.getChangeSet()[0]);
		} else if (key.startsWith(PREFIX_SHARETAXAMOUNT)) {

			shareTaxAmountChange(key, e.getChangeSet()[0]);
		}
	}

	/**
	 * refresh reloads the list data, and sendFormAction is needed for the reloaded rows to reach
	 * the client.
	 */
	protected void refreshChildList() {
		ListView childview = getChildDetailList();
		childview.refresh();
		this.getView().sendFormAction(childview);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String key = e.getProperty().getName();
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		if (SHARETYPE.equals(key)) {
			addSharetypeFilter(showParameter);
		} else if (MATCHRULE.equals(key)) {
			addMatchRuleFilter(showParameter);
		} else if (CALORG.equals(key)) {
			addCalOrgFilter(showParameter);
		} else if(EXPENSECURRENCY.equals(key)){
			IDataModel model = this.getModel();
			Object standardcurrency = model.getValue(STANDARDCURRENCY);
			if(standardcurrency==null){
				throw new KDBizException(ResManager.loadKDString("分摊币种为空，请选择存在核算组织本位币设置的核算组织。", "CostEstimateBillPlugin_1", "fi-cal-formplugin"));
			}
		}
	}

	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		BillView view = (BillView) e.getSource();
		EntryGrid entrygrid = (EntryGrid) view.getControl("resultentity");

		IDataModel model = view.getModel();
		initResultEntry(model, entrygrid);
		// 加载数据后将模型标记为未修改
		model.setDataChanged(false);

	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// 非新增状态关闭时，将模型标记为未修改
		if (!OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())) {
			this.getModel().setDataChanged(false);
		}

	}

	/**
	 * Shows one column group per expense line, titled with the expense item's full name, and keeps
	 * only the result rows that belong to this view. Without a costrecordid parameter only direct
	 * rows stay; with one, only rows whose cost detail's parent has that id stay. Each kept row
	 * then gets its sub-row amounts copied into the numbered columns; a sub-row with exitemseq 2
	 * and amount 30 sets preshareamt2 to 30.
	 */
	protected void initResultEntry(IDataModel model, EntryGrid entrygrid) {
		DynamicObjectCollection resultcol = model.getDataEntity(true).getDynamicObjectCollection(RESULTENTITY);
		DynamicObjectCollection expensecol = model.getDataEntity(true).getDynamicObjectCollection(EXPENSEENTITY);

		Iterator<DynamicObject> it = resultcol.iterator();

		// With three expense lines this hides groups 4 through 10 and leaves 1 to 3 visible.
		hideResultExItem(expensecol.size() + 1);

		for (DynamicObject expense : expensecol) {
			entrygrid.setColumnProperty(PREFIX_EXITEMGROUP + expense.getInt("seq"), "header",
					expense.getDynamicObject(EXPENSEITEM).get("fullname"));
		}
		DynamicObject resultentry = null;
		Object costrecordid = this.getCostRecordID();
		while (it.hasNext()) {
			resultentry = it.next();
			if (costrecordid == null){
				if(!resultentry.getBoolean(ISDIRECT)){
					// The iterator's remove takes the row out of the bill's own result collection,
					// not out of a copy.
					it.remove();
					continue;
				}
				
			}
			else {
				if(!costrecordid.equals(resultentry.getDynamicObject(COSTDETAIL).getDynamicObject("parent").getPkValue())) {
					it.remove();
					continue;
				}
			}
			
			for (DynamicObject entrydetail : resultentry.getDynamicObjectCollection(SUBRESULTENTITY)) {
				int exitemseq = entrydetail.getInt(EXITEMSEQ);
				resultentry.set(PREFIX_SHAREAMT + exitemseq, entrydetail.getBigDecimal(SHAREDETAILAMT));
				resultentry.set(PREFIX_SHAREAMOUNT + exitemseq, entrydetail.getBigDecimal(SHAREDETAILAMOUNT));
				resultentry.set(PREFIX_SHARETAXAMT + exitemseq, entrydetail.getBigDecimal(SHAREDETAILTAXAMT));
				resultentry.set(PREFIX_SHARETAXAMOUNT + exitemseq, entrydetail.getBigDecimal(SHAREDETAILTAXAMOUNT));
			}

		}
	}

	/**
	 * Null unless the opener passed a costrecordid custom parameter; initResultEntry uses it to
	 * choose which result rows to keep.
	 */
	protected Object getCostRecordID() {
		return this.getView().getFormShowParameter().getCustomParam("costrecordid");
	}

	/**
	 * Handles an edit of a standard-currency share amount for expense seq N on one result row. The
	 * seq is parsed by stripping the prefix ("preshareamount3" gives 3). The amount is converted
	 * back to the row's currency at the estimate date, and the source total is adjusted by the
	 * difference from the column's previous source value. The matching sub-row is updated, and the
	 * standard total is moved by new minus old; for example, old 40, new 50 and total 100 give
	 * 110.
	 */
	protected void shareAmountChange(String key, ChangeData changeData) {

		int index = changeData.getRowIndex();
		IDataModel model = getModel();
		BigDecimal standardamt = (BigDecimal) model.getValue(key);
		Date bizdate = (Date) model.getValue(ESTIMATEDATE);
		int expenseseq = Integer.parseInt(key.replaceAll(PREFIX_SHAREAMOUNT, ""));

		DynamicObject currency = (DynamicObject) model.getValue("standardcurrency");
		Long exratetableid = ((DynamicObject) model.getValue(EXRATETABLE)).getLong("id");
		IStandardAmtExchange exchange = new StandardAmtExchange(currency, exratetableid);

		BigDecimal sourceamt = exchange.exchangeToSourceAmt(standardamt,
				(DynamicObject) model.getValue(CURRENCY, index), bizdate);

		BigDecimal sourceamtNew = sourceamt.subtract((BigDecimal) model.getValue(PREFIX_SHAREAMT + expenseseq, index))
				.add((BigDecimal) model.getValue(SHAREAMT));

		model.setValue(PREFIX_SHAREAMT + expenseseq, sourceamt, index);
		model.setValue(SHAREAMT, sourceamtNew, index);

		// Making this result row current is required so that the sub-entry row count and values
		// below belong to it.
		model.setEntryCurrentRowIndex(RESULTENTITY, index);
		int size = model.getEntryRowCount(SUBRESULTENTITY);
		Integer currentexitemseq = 0;

		for (int i = 0; i < size; i++) {
			currentexitemseq = (Integer) model.getValue(EXITEMSEQ, i);
			// Only the first sub-row whose exitemseq matches the edited column is updated.
			if (expenseseq == currentexitemseq) {
				model.setValue(SHAREDETAILAMT, sourceamt, i);
				model.setValue(SHAREDETAILAMOUNT, standardamt, i);
				break;
			}
		}

		BigDecimal standardamtNew = ((BigDecimal) changeData.getNewValue()).subtract((BigDecimal) changeData.getOldValue())
				.add((BigDecimal) model.getValue(SHAREAMOUNT));

		model.setValue(SHAREAMOUNT, standardamtNew, index);
	}

	/**
	 * Tax counterpart of shareAmountChange, with the same order of steps: convert back to the
	 * row's currency, adjust the source tax total by the difference, update the matching sub-row,
	 * then shift the standard tax total by new minus old.
	 */
	protected void shareTaxAmountChange(String key, ChangeData changeData) {

		int index = changeData.getRowIndex();
		IDataModel model = getModel();
		BigDecimal standardtaxamt = (BigDecimal) model.getValue(key);
		Date bizdate = (Date) model.getValue(ESTIMATEDATE);
		int expenseseq = Integer.parseInt(key.replaceAll(PREFIX_SHARETAXAMOUNT, ""));
		DynamicObject currency = (DynamicObject) model.getValue(STANDARDCURRENCY);
		Long exratetableid = ((DynamicObject) model.getValue(EXRATETABLE)).getLong("id");
		IStandardAmtExchange exchange = new StandardAmtExchange(currency, exratetableid);

		BigDecimal sourcetaxamt = exchange.exchangeToSourceAmt(standardtaxamt,
				(DynamicObject) model.getValue(CURRENCY, index), bizdate);

		BigDecimal sourcetaxamtNew = sourcetaxamt
				.subtract((BigDecimal) model.getValue(PREFIX_SHARETAXAMT + expenseseq, index))
				.add((BigDecimal) model.getValue(SHARETAXAMT));

		model.setValue(PREFIX_SHARETAXAMT + expenseseq, sourcetaxamt, index);
		model.setValue(SHARETAXAMT, sourcetaxamtNew, index);

		model.setEntryCurrentRowIndex(RESULTENTITY, index);
		int size = model.getEntryRowCount(SUBRESULTENTITY);
		Integer currentexitemseq = 0;
		for (int i = 0; i < size; i++) {
			currentexitemseq = (Integer) model.getValue(EXITEMSEQ, i);
			if (expenseseq == currentexitemseq) {
				model.setValue(SHAREDETAILTAXAMT, sourcetaxamt, i);
				model.setValue(SHAREDETAILTAXAMOUNT, standardtaxamt, i);
				break;
			}
		}

		BigDecimal standardtaxamtNew = ((BigDecimal) changeData.getNewValue())
				.subtract((BigDecimal) changeData.getOldValue()).add((BigDecimal) model.getValue(SHARETAXAMOUNT));

		model.setValue(SHARETAXAMOUNT, standardtaxamtNew, index);

	}

	/**
	 * Requires a date, an organization with a current cost period, and a date no earlier than that
	 * period's maximum start date; a date equal to it passes.
	 */
	protected void checkEsDate(Date date) {
		IDataModel model = getModel();
		if (date == null) {
			throw new KDBizException(ResManager.loadKDString("请输入暂估日期。", "CostEstimateBillPlugin_2", "fi-cal-formplugin"));
		}
		DynamicObject calOrg = (DynamicObject) model.getValue(CALORG);
		Date maxDate = AccountingSysHelper.getCurrentPeriodMaxDateByOrg(calOrg.getLong("id"));
		if (maxDate == null) {
			throw new KDBizException(
					ResManager.loadKDString("当前核算组织下没有启用中的成本账簿，或成本账簿未初始化。", "CostEstimateBillPlugin_3", "fi-cal-formplugin"));
		}

		if (maxDate.compareTo(date) > 0) {
			throw new KDBizException(
					ResManager.loadKDString("暂估日期不能小于当前核算组织下成本账簿当前期间最大一期的开始时间。", "CostEstimateBillPlugin_4", "fi-cal-formplugin"));
		}
	}

	/**
	 * beginInit and endInit bracket the whole rebuild, and the finally makes endInit run even when
	 * a validation step throws. The views are updated only afterwards so the client gets the final
	 * rows.
	 */
	protected void estimateCost() {
		IDataModel model = getModel();
		IFormView view = this.getView();
		model.beginInit();
		try {
		
		// Runs before validation so intercompany amounts pulled from the linked payable bill are
		// in place when the rows are checked and shared.
		reLoadInterCost();
		checkAndReturnBill();

		IStandardAmtExchange exchange = getIExchange();
		Object[] detailids = getDetailIDs();
		Map<DynamicObject, List<DynamicObject>> relationmap = getExpenseToCostdetailsRelations(detailids);
		// 清空
		clearResultData();
		// 隐藏多余的费用项目列
		hideResultExItem(relationmap.size()+1);
		shareExpense(relationmap, exchange);
		
		calTotalSharedAmt();
		
		} finally {
			model.endInit();
		}
		view.updateView(EXPENSEENTITY);
		view.updateView(RESULTENTITY);
		view.updateView(SUBRESULTENTITY);

	}

	/**
	 * Rebuilds each result row's four totals from its sub-rows; sub-row amounts 30 and 20 give
	 * shareamt 50. The current result row is reset to -1 at the end so later sub-entry calls are
	 * not tied to the last row.
	 */
	protected void calTotalSharedAmt() {
		IDataModel model = getModel();
		int resultsize = model.getEntryRowCount(RESULTENTITY);
		
		for (int i = 0; i < resultsize; i++) {
			
			model.setEntryCurrentRowIndex(RESULTENTITY, i);
			
			int resultentrysize = model.getEntryRowCount(SUBRESULTENTITY);
			
			BigDecimal totalsharedAmt = BigDecimal.ZERO;
			
			BigDecimal totalsharedstandardamt = BigDecimal.ZERO;
			
			BigDecimal totalsharedTaxAmt = BigDecimal.ZERO;
			
			BigDecimal totalsharedstandardtaxamt = BigDecimal.ZERO;
			
			for(int j = 0;j < resultentrysize; j++) {
				totalsharedAmt = totalsharedAmt.add((BigDecimal)model.getValue(SHAREDETAILAMT, j));
				totalsharedstandardamt = totalsharedstandardamt.add((BigDecimal)model.getValue(SHAREDETAILAMOUNT, j));
				totalsharedTaxAmt = totalsharedTaxAmt.add((BigDecimal)model.getValue(SHAREDETAILTAXAMT, j));
				totalsharedstandardtaxamt = totalsharedstandardtaxamt.add((BigDecimal)model.getValue(SHAREDETAILTAXAMOUNT, j));
			}
			
			model.setValue(SHAREAMT,totalsharedAmt, i);
			model.setValue(SHAREAMOUNT,totalsharedstandardamt, i);
			model.setValue(SHARETAXAMT,totalsharedTaxAmt, i);
			model.setValue(SHARETAXAMOUNT,totalsharedstandardtaxamt, i);
		}
		model.setEntryCurrentRowIndex(RESULTENTITY,-1);
		
		
	}

	/**
	 * Needs both the standard currency and the exchange table on the bill; getValue on a missing
	 * table would leave extable null.
	 */
	protected IStandardAmtExchange getIExchange() {
		IDataModel model = getModel();
		DynamicObject standardcurrency = (DynamicObject) model.getValue(STANDARDCURRENCY);
		DynamicObject extable = (DynamicObject) model.getValue("exratetable");
		return new StandardAmtExchange(standardcurrency, extable.getLong("id"), "1");
	}

	/**
	 * Builds one share model per expense line and writes its result for every related cost detail.
	 * A nonzero intercompany amount is shared as a source-side total in the line's local currency
	 * at its rate date, with the same value for amount and tax. Otherwise the standard estimate
	 * amount and tax are shared at the bill's estimate date. Each cost detail gets one sub-row for
	 * this expense, and the same figures are mirrored into the column group numbered by the
	 * expense's seq.
	 */
	protected void shareExpense(Map<DynamicObject, List<DynamicObject>> relationmap,
			IStandardAmtExchange exchange) {
		List<DynamicObject> costdetails = null;
		IDataModel model = this.getModel();
		DynamicObject bill = model.getDataEntity(true);
		Date bizdate = bill.getDate(ESTIMATEDATE);
		EntryGrid entrygrid = (EntryGrid)this.getView().getControl(RESULTENTITY);
		for (Map.Entry<DynamicObject, List<DynamicObject>> entry : relationmap.entrySet()) {
			DynamicObject expense = entry.getKey();
			costdetails = entry.getValue();
			String dividestandard = expense.getString(ESTIMATESTANDARD);
			BigDecimal interCostAmt = expense.getBigDecimal(INTERCOSTAMT);
			BigDecimal expenseamount = expense.getBigDecimal(ESTIMATEAMOUNT);
			BigDecimal expensetax = expense.getBigDecimal(ESTIMATETAXAMOUNT);
			DynamicObject expensecurrency = expense.getDynamicObject(EXPENSECURRENCY);
			DynamicObject expenseitem = expense.getDynamicObject(EXPENSEITEM);
			String asstActype = expense.getString(ASSTACTYPE);
			DynamicObject asstact = expense.getDynamicObject(ASSTACT);
			AmtShareParams param = new AmtShareParams();
			if (interCostAmt != null && interCostAmt.compareTo(BigDecimal.ZERO)!=0) {
				param.setIsInterCostAmt(Boolean.TRUE);
				param.setBizdate(expense.getDate(EXRATEDATE));
				param.setSourcecurrency(expense.getDynamicObject(LOCALCURRENCY));
				param.setTotalsourceamt(interCostAmt);
				param.setTotalsourcetaxamt(interCostAmt);
				
			} else {
				param.setIsInterCostAmt(Boolean.FALSE);
				param.setBizdate(bizdate);
				param.setSourcecurrency(expensecurrency);
				param.setTotalstandardamt(expenseamount);
				param.setTotalstandardtaxamt(expensetax);
				
			}
			param.setDividestandard(dividestandard);
			param.setExchange(exchange);
			param.setSharebills(costdetails);
			AmtShareModel sharemodel = new AmtShareModel(param);
			int seq = expense.getInt("seq");
			entrygrid.setColumnProperty(PREFIX_EXITEMGROUP+seq, "header", expenseitem.get("fullname"));
			// Sets vi to 63 on groups that receive data, where hideResultExItem sets 0 on the
			// unused ones.
			entrygrid.setColumnProperty(PREFIX_EXITEMGROUP+seq, "vi", 63);
			
			for (DynamicObject costdetail : costdetails) {
				
				// Result rows are shared between expense lines, so a cost detail related to two
				// expenses ends with one result row holding two sub-rows.
				int resultindex = findResultEntryIndex(costdetail.getPkValue());
				model.setValue(COSTDETAIL, costdetail.getPkValue(), resultindex);
				model.setValue(CURRENCY, ((DynamicObject)costdetail.getDynamicObject("currency")).getPkValue(), resultindex);
				model.setValue(CALENTRYID, costdetail.getLong("calentryid"), resultindex);
				
				// Making the result row current places the new sub-row under it.
				model.setEntryCurrentRowIndex(RESULTENTITY, resultindex);
				
				int resultentryindex = model.createNewEntryRow(SUBRESULTENTITY);
				model.setValue(SHAREDETAILEXITEM, expenseitem.getPkValue(), resultentryindex);
				
				BigDecimal sharedetailamt = sharemodel.getSharedBillAmt(costdetail.getPkValue(), (DynamicObject)costdetail.getDynamicObject("currency") );
				BigDecimal sharedetailamount = sharemodel.getSharedStandardAmt(costdetail.getPkValue());
				BigDecimal sharedetailtax = sharemodel.getSharedBillTaxAmt(costdetail.getPkValue(), (DynamicObject)costdetail.getDynamicObject("currency") );
				BigDecimal sharedetailtaxamt = sharemodel.getSharedStandardTaxAmt(costdetail.getPkValue());
				
				model.setValue(SHAREDETAILAMT, sharedetailamt, resultentryindex);
				model.setValue(SHAREDETAILTAXAMT, sharedetailtax, resultentryindex);
				
				model.setValue(SHAREDETAILAMOUNT, sharedetailamount, resultentryindex);
				model.setValue(SHAREDETAILTAXAMOUNT, sharedetailtaxamt, resultentryindex);
				model.setValue(EXITEMSEQ, seq, resultentryindex);
				model.setValue(SHAREDETAILATYPE, asstActype, resultentryindex);
				model.setValue(SHAREDETAILASSTAT, asstact, resultentryindex);
				
				model.setValue(PREFIX_SHAREAMT+seq, sharedetailamt,resultindex);
				
				model.setValue(PREFIX_SHARETAXAMT+seq, sharedetailtax,resultindex);
				
				model.setValue(PREFIX_SHAREAMOUNT+seq, sharedetailamount,resultindex);
				
				model.setValue(PREFIX_SHARETAXAMOUNT+seq, sharedetailtaxamt,resultindex);
				
				
			}
		}

	}
	
	/**
	 * Sets vi to 0 on column groups from count through 10; a count above 10 changes nothing, and
	 * groups numbered above 10 are never touched.
	 */
	protected void hideResultExItem(int count){
		EntryGrid entrygrid = (EntryGrid) this.getView().getControl("resultentity");
		for(;count<=10;count++){
			entrygrid.setColumnProperty(PREFIX_EXITEMGROUP+count, "vi", 0);
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit sharetype = (BasedataEdit) this.getControl(SHARETYPE);
		sharetype.addBeforeF7SelectListener(this);
		BasedataEdit matchrule = (BasedataEdit) this.getControl(MATCHRULE);
		matchrule.addBeforeF7SelectListener(this);
		BasedataEdit calorg = (BasedataEdit) this.getControl(CALORG);
		calorg.addBeforeF7SelectListener(this);
		BasedataEdit expensecurrency = (BasedataEdit) this.getControl(EXPENSECURRENCY);
		expensecurrency.addBeforeF7SelectListener(this);

		addItemClickListeners(new String[] { ENTRYBARAP });

	}

	/**
	 * Linear search by cost detail primary key; when no row matches, including when the entry is
	 * empty, a new row is appended and its index returned.
	 */
	protected int findResultEntryIndex(Object costdetailid) {
		IDataModel model = getModel();
		int size = model.getEntryRowCount(RESULTENTITY);
		if (size == 0) {
			return model.createNewEntryRow(RESULTENTITY);
		}
		DynamicObject costdetail = null;
		for (int i = 0; i < size; i++) {
			costdetail = (DynamicObject) model.getValue(COSTDETAIL, i);
			if (costdetailid.equals(costdetail.getPkValue())) {
				return i;
			}
		}

		return model.createNewEntryRow(RESULTENTITY);
	}

	/**
	 * Sub-rows must be deleted per result row while that row is current; the index is then reset
	 * to -1 before the result entry itself is cleared.
	 */
	protected void clearResultData() {
		IEntryOperate entryOperate = getModel();
		int size = entryOperate.getEntryRowCount(RESULTENTITY);
		for (int i = 0; i < size; i++) {
			entryOperate.setEntryCurrentRowIndex(RESULTENTITY, i);
			entryOperate.deleteEntryData(SUBRESULTENTITY);
		}

		entryOperate.setEntryCurrentRowIndex(RESULTENTITY, -1);
		entryOperate.deleteEntryData(RESULTENTITY);
	}

	/**
	 * With a share type and either no match rule or a rule not flagged nonematch, every row now in
	 * the list is used; in the other cases only the selected rows are used. Either way an empty
	 * result throws.
	 */
	protected Object[] getDetailIDs() {
		Object[] detailids = null;
		DynamicObject sharetype = (DynamicObject) getModel().getValue(SHARETYPE);
		DynamicObject matchrule = (DynamicObject) getModel().getValue(MATCHRULE);
		if(sharetype != null && (matchrule == null || !matchrule.getBoolean("nonematch"))){
			detailids = getAllDetailIDs();
			if(detailids==null || detailids.length==0){
				throw new KDBizException(ResManager.loadKDString("请至少过滤出一条与成本记录明细用于分摊预览。", "CostEstimateBillPlugin_6", "fi-cal-formplugin"));
			}
		}else{
			detailids = getSelectedDetailIDs();
			if(detailids==null || detailids.length == 0){
				throw new KDBizException(ResManager.loadKDString("请至少选中一条成本记录明细用于分摊预览。", "CostEstimateBillPlugin_5", "fi-cal-formplugin"));
			}
		}
		return detailids;	
	}
	
	/**
	 * Runs at most once per bill: a filled local currency on the first expense row means the
	 * values were already loaded. The source payable business bill is found through the BOTP
	 * tracker, and when the tracker returns several the first from an unordered set is used. Its
	 * base currency and rate date go onto every expense row, and its entry at the same index
	 * supplies the intercompany amount, so the payable entry must have at least as many rows as
	 * the expense entry. The bill is then saved.
	 */
	protected void reLoadInterCost(){
		IDataModel model = this.getModel();
		
		int size = model.getEntryRowCount(EXPENSEENTITY);
		if (size == 0) {
			return;
		}
		
		if (model.getValue(LOCALCURRENCY, 0)!=null) {
			return;
		}

		Long apBillId = null;
		// 查询关联应付单的单据
		Map<String, HashSet<Long>> apBillIdMap = BFTrackerServiceHelper.findSourceBills("cal_costestimatebill",
				(new Long[] { (Long) model.getValue("id") }));

		if (apBillIdMap != null && !apBillIdMap.isEmpty()) {
			Set<Long> apIds = (Set<Long>) apBillIdMap.get("ap_busbill");
			if (apIds != null && !apIds.isEmpty()) {
				apBillId = (Long) (new ArrayList(apIds)).get(0);
			}
		}
		
		if (apBillId == null || apBillId.equals(0L))
			return;
		
		DynamicObject apBusBill = BusinessDataServiceHelper.loadSingle(apBillId,"ap_busbill");
		DynamicObjectCollection apBusBillEntry = apBusBill.getDynamicObjectCollection("entry");
		
		for (int i = 0; i < size; i++) {
			// 本位币
			model.setValue(LOCALCURRENCY, apBusBill.getDynamicObject("basecurrency").getLong("id"), i);

			// 汇率日期
			model.setValue(EXRATEDATE, apBusBill.getDate("exratedate"), i);

			// 内部往来
			BigDecimal apInterCost = ((DynamicObject) apBusBillEntry.get(i)).getBigDecimal(INTERCOSTAMT);
			// A nonzero intercompany amount also replaces both estimate amounts, so shareExpense
			// then takes its intercompany branch for that row.
			if (apInterCost != null && apInterCost.compareTo(BigDecimal.ZERO) != 0) {
				model.setValue(INTERCOSTAMT, apInterCost, i);
				
				model.setValue(ESTIMATEAMOUNT, apInterCost, i);
				
				model.setValue(ESTIMATETAXAMOUNT, apInterCost, i);
			}
		}
		
		SaveServiceHelper.save(new DynamicObject[]{model.getDataEntity()});
		
	}
	
	
	/**
	 * Row numbers in the messages are one-based, so the first expense row is reported as row 1.
	 */
	protected void checkAndReturnBill() {
		IDataModel model = getModel();
		int size = model.getEntryRowCount(EXPENSEENTITY);
		if (size == 0) {
			throw new KDBizException(
					ResManager.loadKDString("请至少维护一条有效的费用信息分录，费用项目，费用币种不能为空且金额大于0。", "CostEstimateBillPlugin_7", "fi-cal-formplugin"));
		}
		if (model.getValue(CALORG) == null) {
			throw new KDBizException(ResManager.loadKDString("请输入核算组织。", "CostEstimateBillPlugin_8", "fi-cal-formplugin"));
		}

		checkEsDate((Date) model.getValue(ESTIMATEDATE));

		for (int i = 0; i < size; i++) {
			if (model.getValue(EXPENSEITEM, i) == null) {
				String content = String.format(
						ResManager.loadKDString("费用信息第%1$s行费用项目不能为空。", "CostEstimateBillPlugin_19", "fi-cal-formplugin"), i + 1);
				throw new KDBizException(content);
			}
			if (model.getValue(EXPENSECURRENCY, i) == null) {
				String content = String.format(
						ResManager.loadKDString("费用信息第%1$s行费用币种不能为空。", "CostEstimateBillPlugin_20", "fi-cal-formplugin"), i + 1);
				throw new KDBizException(content);
			}
			String estimateStandard = (String) model.getValue(ESTIMATESTANDARD, i);
			if (estimateStandard == null || estimateStandard.trim().isEmpty()) {
				String content = String.format(
						ResManager.loadKDString("费用信息第%1$s行分摊标准不能为空。", "CostEstimateBillPlugin_21", "fi-cal-formplugin"), i + 1);
				throw new KDBizException(content);
			}
		}
	}

	/**
	 * Follows the same condition as getDetailIDs. With no share type or a nonematch rule, every
	 * expense line shares over all loaded details, each line getting its own list copy. Otherwise
	 * the match rule pairs expense lines with details, and an empty rule throws. A result whose
	 * assistant type is not the cost detail, or whose master alias is the estimate bill table, is
	 * rejected.
	 */
	protected Map<DynamicObject, List<DynamicObject>> getExpenseToCostdetailsRelations(Object[] detailids) {
		Map<DynamicObject, List<DynamicObject>> map = null;
		DynamicObject bill = getModel().getDataEntity(true);
		DynamicObject sharetype = (DynamicObject) getModel().getValue(SHARETYPE);
		DynamicObject matchrule = (DynamicObject) getModel().getValue(MATCHRULE);
		if (sharetype == null || (matchrule != null && matchrule.getBoolean("nonematch"))) {
			map = new HashMap<>(); 
			Collection<DynamicObject> details = getCostDetailCollection(new QFilter("id", "in", detailids).toArray());
			if(details.isEmpty()) {
				throw new KDBizException(ResManager.loadKDString("数据可能已被删除，请刷新后重试。", "FeeShareRecordPlugin_0", "fi-cal-formplugin"));
			}
			for (DynamicObject expense : bill.getDynamicObjectCollection("expenseentity")) {
				map.put(expense, new ArrayList<>(details));
			}

		} else {
			if(matchrule == null){
				throw new KDBizException(ResManager.loadKDString("请先选择匹配规则。", "CostEstimateBillPlugin_14", "fi-cal-formplugin"));
			}
			MatchRuleAlgorithm algorithm = new MatchRuleAlgorithm(matchrule.getPkValue());
			MatchResult result = algorithm.matchRules(bill,getCostDetailCollection(new QFilter("id", "in", detailids).toArray()));
			if (!result.getAssttype().getName().equals("cal_costdetail") || result.getMastertype().getAlias().equals("t_cal_costestimatebill")) {
				throw new KDBizException(ResManager.loadKDString("匹配条件不合法，请配置费用暂估单分录字段与成本记录明细的映射关系。",  "CostEstimateBillPlugin_15", "fi-cal-formplugin"));
			}
			map = result.getResultmap();
		}
		return map;

	}

	/**
	 * Returns an empty list when nothing loads; the nonematch path turns that into a refresh
	 * message. The currency set here is what shareExpense writes into each result row and passes
	 * to the share model.
	 */
	protected Collection<DynamicObject> getCostDetailCollection(QFilter[] filters) {
		Map<Object, DynamicObject> detailmap = BusinessDataServiceHelper.loadFromCache("cal_costdetail", filters);
		
		if(detailmap==null || detailmap.isEmpty()){
			return Collections.emptyList();
		}
		
		Collection<DynamicObject> col = detailmap.values();
		
		// 将成本记录明细的币种设为其父单据的本位币
		
		for (DynamicObject detail : col) {
			if (detail != null && detail.getDynamicObject("parent") != null) {
				detail.set(CURRENCY, detail.getDynamicObject("parent").getDynamicObject("localcurrency"));
			}
		}
		return col;
	}

	protected Object[] getSelectedDetailIDs() {
		ListView view = getChildDetailList();
		return view.getSelectedRows().getPrimaryKeyValues();
	}
	
	protected Object[] getAllDetailIDs() {
		ListView view = getChildDetailList();
		return view.getCurrentListAllRowCollection().getPrimaryKeyValues();
	}

	/**
	 * Depends on showCostDetailView having stored the list's page id earlier in this page's life.
	 */
	protected ListView getChildDetailList() {
		ListView view = (ListView) this.getView().getView((String) getPageCache().get(COSTRECORDDETAIL_PAGEID));
		return view;
	}

	/**
	 * Opens the cost detail list inside the container as a multi-select list, so both "all rows"
	 * and "selected rows" modes of getDetailIDs can work.
	 */
	protected void showCostDetailView() {
		ListShowParameter param = new ListShowParameter();
		param.setFormId("bos_list");
		param.setBillFormId("cal_costdetail");
		param.setMultiSelect(true);
		param.getOpenStyle().setShowType(ShowType.InContainer);
		param.getOpenStyle().setTargetKey(COSTDETALAP);

		this.getView().showForm(param);
		this.getPageCache().put(COSTRECORDDETAIL_PAGEID, param.getPageId());
	}

	protected void showEstimateSettingView() {

		FormShowParameter param = new FormShowParameter();
		param.setFormId("cal_costestimate_setting");
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setCloseCallBack(new CloseCallBack(this, "setting_close"));
		this.getView().showForm(param);

	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionid = e.getActionId();
		if ("setting_close".equals(actionid)) {
			Object obj = e.getReturnData();
			if (obj instanceof Boolean) {
				Boolean valid = (Boolean) obj;
				if (valid.booleanValue()) {
					this.getView().showTipNotification(ResManager.loadKDString("修改暂估配置后请重新打开费用暂估单以适配新的暂估配置。", "CostEstimateBillPlugin_16", "fi-cal-formplugin"));
				}
			}
		}
	}
	
	/**
	 * Offers as estimate standards only the cost detail properties whose names are in the
	 * configured list, in property order, with the display name as caption and the name as value.
	 * When none match, the designed combo items are left unchanged.
	 */
	protected void initExpenseStandard(){
		
		MainEntityType entitytype = EntityMetadataCache.getDataEntityType("cal_costdetail");
		List<ComboItem> items = new ArrayList<ComboItem>();
		List<String> standards = Arrays.asList(CommonSettingHelper.getEstimatestandards());
		
	    for(IDataEntityProperty pro : entitytype.getProperties()){
	    	if(standards.contains(pro.getName())){
	    		ComboItem item = new ComboItem(pro.getDisplayName(), pro.getName());
	    		items.add(item);
	    	}
	    }
	    
	    if(items.isEmpty())
	    	return;
	    EntryGrid grid = (EntryGrid)this.getView().getControl(EXPENSEENTITY);
	    List<Control> list = grid.getControls();
	    
	    for(Control c : list){
	    	if(ESTIMATESTANDARD.equals(c.getKey())){
	    		ComboEdit co = (ComboEdit)c;
	    		co.setComboItems(items);
	    		break;
	    	}
	    }
		
		return;
	}
	
	/**
	 * Limits share types to those whose assistant bill is the cost detail and whose master bill is
	 * the cost estimate bill.
	 */
	protected void addSharetypeFilter(ListShowParameter showParameter) {
		QFilter filter = new QFilter("asstbill.number", "=", "cal_costdetail");
		filter.and(new QFilter("masterbill.number", "=", "cal_costestimatebill"));
		showParameter.getListFilterParameter().setFilter(filter);
	}
	
	/**
	 * A share type must be chosen first, and match rules are filtered by a writeofftype equal to
	 * it.
	 */
	protected void addMatchRuleFilter(ListShowParameter showParameter){
		DynamicObject sharetype = (DynamicObject)this.getModel().getValue(SHARETYPE);
		if(sharetype==null){
			throw new KDBizException(ResManager.loadKDString("请选择分摊类型。", "CostEstimateBillPlugin_17", "fi-cal-formplugin"));
		}
		showParameter.getListFilterParameter().setFilter(new QFilter("writeofftype","=",sharetype.getPkValue()));
	}
	
	/**
	 * Limits the organization picker to the cached ids from getCurrentUserCalOrgIds.
	 */
	private void addCalOrgFilter(ListShowParameter showParameter) {
		showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", getCurrentUserCalOrgIds()));
	}
	

	
}
