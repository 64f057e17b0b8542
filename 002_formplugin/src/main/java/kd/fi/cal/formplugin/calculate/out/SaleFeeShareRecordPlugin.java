/*
 * Acts as the list plugin for sales fee share records. Clicking billnum or billno opens the bill
 * that the clicked entry refers to, found by querying the entry by its primary key. The
 * sharestandard column shows the display name of an im_saloutbill field instead of the stored key
 * path; names are read once into fieldMap and reused. After the backfeesharenewop operation, the
 * list refreshes.
 */
package kd.fi.cal.formplugin.calculate.out;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 销售费用分摊记录 ，查看关联单据
 */
public class SaleFeeShareRecordPlugin extends AbstractListPlugin {

    /**
     * Cache of im_saloutbill field keys to display names, filled on the first lookup and reused
     * for later rows.
     */
    private Map<String, String> fieldMap = new HashMap<>(16);

    private String share_standard = "sharestandard";

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // Cancels the default link action so that only the form opened below is shown.
        args.setCancel(true);
        int selectRowIndex = args.getRowIndex();
        String fieldName = args.getFieldName();
        if (!"billnum".equals(fieldName) &&  !"billno".equals(fieldName))return;
        BillList list = (BillList)this.getControl("billlistap");
        int pageRows = list.getEntryState().getPageRows();//一页分录的大小
        int pageIndex = list.getEntryState().getCurrentPageIndex();//当前页

        if (pageIndex > 1) {//大于1页，行号根据分页返回
            // Turns an index counted across pages into an index within the current page's row
            // collection. For example, with 20 rows per page on page 3, row 45 becomes 45 - 40 =
            // 5.
            selectRowIndex = selectRowIndex - pageRows * (pageIndex - 1);
        }
        ListSelectedRowCollection allRowCollection = list.getCurrentListAllRowCollection();
        Object selectEntryPkId = allRowCollection.get(selectRowIndex).getEntryPrimaryKeyValue();
        // Reads the source bill type and id from the clicked entry; no result means the record was
        // deleted, and an error is raised.
        DynamicObject selectRowEntry = QueryServiceHelper.queryOne("cal_sale_feeshare_record", "entry.billtype,entry.billid", new QFilter("entry.id", "=", selectEntryPkId).toArray());
        if (selectRowEntry == null) {
            throw new KDBizException(ResManager.loadKDString("数据可能已被删除，请刷新后重试。", "FeeShareRecordPlugin_0", "fi-cal-formplugin"));
        }
        String billentity = selectRowEntry.getString("entry.billtype");
        Long billId = selectRowEntry.getLong("entry.billid");

        BillShowParameter showParameter = new BillShowParameter();
        // The stored bill type is used directly as the form id to open.
        showParameter.setFormId(billentity);
        showParameter.setPkId(billId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(showParameter);
    }

    @Override
    public void packageData(PackageDataEvent e) {
        DynamicObject row = e.getRowData();
        String shareStandardKey = row.getString(share_standard);
        AbstractColumnDesc col = (AbstractColumnDesc)e.getSource();
        if(share_standard.equals(col.getFieldKey())){
            // 取分摊标准最后一段作为字段标识
            String[] shareStandardKeys = shareStandardKey.split("\\.");
            // Keeps only the last dot-separated segment; for example, a path "x.y.qty" gives
            // "qty".
            shareStandardKey = shareStandardKeys[shareStandardKeys.length-1];
            if ( !StringUtils.isEmpty(shareStandardKey)) {
                e.setFormatValue(getFieldsDisplayValue(shareStandardKey,fieldMap));
            }
        }

        // The base handler runs after the format value is set.
        super.packageData(e);
    }
    /**
     * Fills fieldMap on first use, then looks up the key. A missing key or empty display name
     * returns the key itself.
     */
    private String getFieldsDisplayValue(String divideBasisStr, Map<String, String> fieldMap){
        String value = "";
        if(fieldMap.isEmpty()){
            MainEntityType entitytype = MetadataServiceHelper.getDataEntityType("im_saloutbill");
            Map<String, IDataEntityProperty> allFields = entitytype.getAllFields();
            for(Map.Entry<String,IDataEntityProperty> entry : allFields.entrySet()){
                fieldMap.put(entry.getKey(),entry.getValue().getDisplayName().toString());
            }
            value = fieldMap.get(divideBasisStr);
        }else{
            value = fieldMap.get(divideBasisStr);
        }
        if(StringUtils.isEmpty(value)){
            return divideBasisStr;
        }
        return value;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("backfeesharenewop".equals(operateKey)) {
            // Refreshes the list so it shows the records written by backfeesharenewop.
            getView().invokeOperation("refresh");
        }

    }
}
