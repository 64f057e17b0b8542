/*
 * Backs the fee share record list. Before binding, it shows or hides toolbar items according to
 * two system parameters. When opened from a cost record, it narrows the list to the share records
 * linked to that cost record. It shows the share standard column as field display names, using the
 * fieldMap cache. After back-share operations it shows the result message and refreshes the list.
 * Clicks on a bill number open the source bill read-only.
 */
package kd.fi.cal.formplugin.calculate.in;

import java.security.MessageDigest;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;

/**
 * 费用分摊记录
 *
 */
public class FeeShareRecordPlugin extends AbstractListPlugin {

	/**
	 * Cache of field key to display name for cal_costrecord_subentity; it is filled once on the
	 * first lookup and reused for every later row of this plugin instance.
	 */
	private Map<String, String> fieldMap = new HashMap<>();
	private String share_standard = "sharestandard";
	private static final String costRecord_Show_ShareRecord = "costRecordShowShareRecord";

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		//一键反写
		if (CalDbParamServiceHelper.getBoolean(CalDbParamConstant.BACKWRITEOFFSHARE)) {
			// With the back-write-off-share parameter on, baritemap4 replaces baritemap2, so
			// exactly one of the two is visible.
			this.getView().setVisible(false, new String[]{"baritemap2"});
			this.getView().setVisible(true, new String[]{"baritemap4"});
		} else {
			this.getView().setVisible(true, new String[]{"baritemap2"});
			this.getView().setVisible(false, new String[]{"baritemap4"});
		}

		// baritemap3 is visible only while the debug-mode parameter is on.
		if (CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_DEBUG_MODEL)) {
			this.getView().setVisible(true, new String[]{"baritemap3"});
		}else{
			this.getView().setVisible(false, new String[]{"baritemap3"});
		}
	}

	@Override
	 public void setFilter(SetFilterEvent e) {
		  FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		  Map<String, Object> paramMap = formShowParameter.getCustomParams();
		  String source = (String) paramMap.get("source");
		  // The filter is rewritten only when the source custom param equals
		  // costRecordShowShareRecord, compared byte by byte; the costrecordid param must then
		  // hold a Long.
		  if(StringUtils.isNotEmpty(source) && MessageDigest.isEqual(costRecord_Show_ShareRecord.getBytes(),source.getBytes())) {
			  long id = (Long) paramMap.get("costrecordid");
			  // Collects the biz bill entry ids of all entries of that cost record, then finds the
			  // fee share records whose entries point at any of them.
			  DynamicObjectCollection entryCollection = QueryServiceHelper.query("cal_costrecord", "entry.id,entry.bizbillentryid",new QFilter("id", "=",id).toArray());
			  Set<Long> bizBillEntryIdSet = new HashSet<>();
			  for (DynamicObject entry : entryCollection) {
				  bizBillEntryIdSet.add(entry.getLong("entry.bizbillentryid"));
			  }
			  Set<Long> recordIdSet = new HashSet<>();
			  DynamicObjectCollection recordCollection = QueryServiceHelper.query("cal_feeshare_newrecord", "id",new QFilter("entry.bizbillentryid", "in",bizBillEntryIdSet).toArray());
			  for (DynamicObject record : recordCollection) {
				  recordIdSet.add(record.getLong("id"));
			  }
			  QFilter filter = new QFilter("id", "in" , recordIdSet);
			  // Existing list filters are dropped so that only the matched record ids are shown.
			  e.getQFilters().clear();
			  e.getQFilters().add(filter);
			  }
		  }

	@Override
	public void packageData(PackageDataEvent e) {
		DynamicObject row = (DynamicObject) e.getRowData();
		// The raw value is a dotted field path; it is reformatted only for the sharestandard
		// column.
		String shareStandardKey = row.getString(share_standard);
		AbstractColumnDesc col = (AbstractColumnDesc) e.getSource();
		if (share_standard.equals(col.getFieldKey())) {
			// 分摊标准只取最后一级字段标识，显示为字段名称
			String[] shareStandardKeys = shareStandardKey.split("\\.");
			// Keeps the segment after the last dot, for example "entry.qty" becomes "qty", which
			// is then turned into its display name.
			shareStandardKey = shareStandardKeys[shareStandardKeys.length - 1];
			if (!StringUtils.isEmpty(shareStandardKey)) {
				e.setFormatValue(getFieldsDisplayValue(shareStandardKey, fieldMap));
			}

		}
		super.packageData(e);
	}

	/**
	 * Returns the display name for a field key and falls back to the key itself when the key is
	 * unknown or its name is empty. The map passed in is filled from entity metadata only while it
	 * is empty.
	 */
	private String getFieldsDisplayValue(String divideBasisStr, Map<String, String> fieldMap) {
		String value = "";
		if (fieldMap.isEmpty()) {
			MainEntityType entitytype = MetadataServiceHelper
					.getDataEntityType("cal_costrecord_subentity");
			Map<String, IDataEntityProperty> allFields = entitytype.getAllFields();
			for (Map.Entry<String, IDataEntityProperty> entry : allFields.entrySet()) {
				fieldMap.put(entry.getKey(), entry.getValue().getDisplayName().toString());
			}
			value = fieldMap.get(divideBasisStr);
		} else {
			value = fieldMap.get(divideBasisStr);
		}
		if (StringUtils.isEmpty(value)) {
			return divideBasisStr;
		}
		return value;
	}


	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);

		AbstractOperate op = (AbstractOperate)afterDoOperationEventArgs.getSource();
		String opKey = op.getOperateKey();
		OperationResult result = afterDoOperationEventArgs.getOperationResult();
		if (result != null) {
			boolean isSuccess = result.isSuccess();
			// A successful backshareop message is split at the FEEBACKSHARE marker; with two
			// parts, "A FEEBACKSHARE B" shows A as the message and B as its detail. The list is
			// then refreshed.
			if (isSuccess && "backshareop".equals(opKey)) {
				String message = result.getMessage();
				String[] msgArray = message.split("FEEBACKSHARE");
				if (msgArray.length == 1) {
					this.getView().showMessage(message.substring(0, message.indexOf("FEEBACKSHARE")));
				} else {
					this.getView().showMessage(msgArray[0], msgArray[1], MessageTypes.Default);
				}
				this.getView().invokeOperation("refresh");
			} else if ("backfeesharenewop".equals(opKey)) {
				this.getView().invokeOperation("refresh");
			}
		}


	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args){
		super.billListHyperLinkClick(args);
		//拦截系统打开页面操作
		args.setCancel(true);

		//获取用户点击行
		int selectRowIndex = args.getRowIndex();
		String fieldName = args.getFieldName();
		//点击字段名
		if(!"billnum".equals(fieldName) && !"billno".equals(fieldName)){
			// Any other column is ignored, and because the default open was cancelled above,
			// nothing opens.
			return;
		}

		//翻页信息
		BillList list = (BillList)this.getControl("billlistap");
		int pageRows = list.getEntryState().getPageRows();
		int pageIndex = list.getEntryState().getCurrentPageIndex();
		// The clicked row index counts across pages, so it is converted to an index within the
		// current page: with 20 rows a page on page 3, index 45 becomes 5.
		if(pageIndex > 1){
			//当前页大于1时，换算出当前行号
			selectRowIndex = selectRowIndex - pageRows*(pageIndex-1);
		}
		//获取分录主键
		ListSelectedRowCollection allRowCollection = list.getCurrentListAllRowCollection();
		// The entry primary key identifies the clicked fee share entry, not the record header.
		Object selectEntryPkId = allRowCollection.get(selectRowIndex).getEntryPrimaryKeyValue();
		//按分录主键查询源单
		DynamicObject selectRowEntry = QueryServiceHelper.queryOne("cal_feeshare_newrecord",
					"entry.billtype,entry.billid", new QFilter("entry.id", "=", selectEntryPkId).toArray());
		// Fails with a message when no fee share entry has that id, for example when it was
		// deleted after the list loaded.
		if(selectRowEntry == null) throw new KDBizException(ResManager.loadKDString("数据可能已被删除，请刷新后重试。","FeeShareRecordPlugin_0","fi-cal-formplugin", new Object[0]));
		String billentity = selectRowEntry.getString("entry.billtype");
		Long billId = selectRowEntry.getLong("entry.billid");

		// Opens the source bill (form id from entry.billtype, key from entry.billid) in view
		// status in a new main tab.
		BillShowParameter showParameter = new BillShowParameter();
		showParameter.setFormId(billentity);
		showParameter.setPkId(billId);
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.setStatus(OperationStatus.VIEW);
		this.getView().showForm(showParameter);

	}

}
