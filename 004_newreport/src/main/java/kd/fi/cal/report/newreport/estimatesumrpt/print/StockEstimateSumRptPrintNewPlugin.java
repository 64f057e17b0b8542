/*
 * Supplies print data for a stock estimate summary report, taken from the report page open in the
 * current session. The main data source keeps what the base plugin loads. loadCustomData fills
 * each custom source. The source named printhead gets one row with the start and end period filter
 * values. Every other custom source gets one numbered row per report row, with text columns plus
 * quantities, prices and amounts formatted through one user FormatObject that each group call
 * resets before formatting.
 */
package kd.fi.cal.report.newreport.estimatesumrpt.print;

import java.math.BigDecimal;
import java.text.Format;
import java.util.Iterator;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.mvc.report.ReportView;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.print.core.plugin.event.BeforeLoadDataEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.fi.cal.common.helper.PrintHelper;

public class StockEstimateSumRptPrintNewPlugin extends  AbstractPrintPlugin {

    /**
     * The start and end period filter keys are copied into the printhead row.
     */
    String[] PRINT_FILTER_FIELD = new String[]{"startperiod","endperiod"};
    /**
     * Besides the reference columns, head keys such as billno, billtype, isvoucher, invorg and
     * warehouse reach the default case of handleStringFields and print as the row's string value.
     */
    String[] PRINT_LIST_HEAD = new String[]{"seq","period","calorg","costaccount","isvoucher","billno","billtype","materialnumber","materialname","invorg",
            "warehouse","model","baseunit","currency"};
    String[] PRINT_LIST_QTY = new String[]{"beforeperiodqty","periodinqty","periodwriteoffqty","periodendqty"};
    String[] PRINT_LIST_PRICE = new String[]{"beforeperiodprice","periodinprice","periodwriteoffprice","periodendprice"};
    String[] PRINT_LIST_SUM = new String[]{"beforeperiodamount","periodinamount","periodwriteoffamount","periodendamount"};

    @Override
    public void beforeLoadData(BeforeLoadDataEvent evt) {
        super.beforeLoadData(evt);
    }
    @Override
    public void afterLoadData(AfterLoadDataEvent evt) {
        // Only custom data sources are filled by this plugin.
        super.afterLoadData(evt);
    }


    @Override
    public void loadCustomData(CustomDataLoadEvent e) {
        super.loadCustomData(e);
        CustomDataSource dataSource = e.getDataSource();

        String pageId = dataSource.getPageId();
        ReportView view = (ReportView) SessionManager.getCurrent().getView(pageId);
        if (view == null) {
            return;
        }
        ReportList list = (ReportList)view.getReportList();
        // If the view or its model is gone, nothing is added to the custom rows.
        ReportListModel model = (ReportListModel)list.getReportModel();
        if (model == null){
            return;
        }
        int count = model.getRowCount();
        // The printhead source gets just one row of filter values. Every other custom source gets
        // the report's data rows.
        if ("printhead".equals(dataSource.getDsName())) {
            //过滤条件数据
            DataRowSet typeContainer = new DataRowSet();
            //获取过滤条件的打印项
            ReportQueryParam param = model.getReportQueryParam();
            FilterInfo filter =  param.getFilter();
            PrintHelper.setFilterValueToPrint(filter,typeContainer,PRINT_FILTER_FIELD);//将过滤条件字段值设置到打印模板
            List<DataRowSet> customDataRows = e.getCustomDataRows();
            customDataRows.add(typeContainer);
        } else {
            // Every row of the model is read, from index 0 for count rows.
            DynamicObjectCollection datas = model.getRowData(0,count);//获取单据行的数据
            List<String> field = dataSource.getQueryField();

            // Each array keeps the keys PrintHelper retains from the query fields for that column
            // group.
            String[] listHeadFields = PrintHelper.getExistFromPrintAndCurrent(field, PRINT_LIST_HEAD);
            String[]  qtyFields = PrintHelper.getExistFromPrintAndCurrent(field, PRINT_LIST_QTY);
            String[]  priceFields = PrintHelper.getExistFromPrintAndCurrent(field, PRINT_LIST_PRICE);
            String[]  sumFields = PrintHelper.getExistFromPrintAndCurrent(field, PRINT_LIST_SUM);
            // Shared by all rows and all three number groups, and mutated on every call.
            FormatObject fobj = InteServiceHelper.getUserFormat(Long.valueOf(RequestContext.get().getUserId()));
            List<DataRowSet> reportRows =  (List<DataRowSet>)e.getCustomDataRows();
            // The sequence counts only non-null rows, starting at 1.
            int seq = 1;
            DataRowSet printRow = null;
            Iterator iterator = datas.iterator();
            while(iterator.hasNext()) {
                DynamicObject rowData = (DynamicObject)iterator.next();
                if (rowData != null ){
                    printRow = new DataRowSet();
                    printRow.add("seq",new TextField(String.valueOf(seq)));
                    seq ++;//序号+1
                    handleStringFields(rowData,printRow,listHeadFields);//设置单据头的数据
                    model.getReportQueryParam();
                    DynamicObject baseunit = rowData.getDynamicObject("baseunit");
                    DynamicObject currency = rowData.getDynamicObject("currency");
                    // Quantities pass isCurrency false, so only the base unit's precision is read.
                    // Prices use priceprecision and amounts use amtprecision from the same
                    // currency object.
                    handleNumPriceSumFields(rowData,printRow,false ,false,"precision",null,baseunit,fobj,qtyFields);
                    handleNumPriceSumFields(rowData,printRow,false ,true,"priceprecision","sign",currency,fobj,priceFields);
                    handleNumPriceSumFields(rowData,printRow,false ,true,"amtprecision","sign",currency,fobj,sumFields);

                    reportRows.add(printRow);
                }
            }
        }

    }
    /**
     * Sets fraction digits, and for currency the symbol, on the shared fobj before formatting.
     * Whatever format a call uses is always reset first, so no row inherits another row's
     * precision.
     */
    protected static void handleNumPriceSumFields(DynamicObject rowData, DataRowSet printRow,boolean showZero, boolean isCurrency , String currencyField, String currencySign,
                                                  DynamicObject currency, FormatObject fobj, String... fieldKeys) {
        int defaultDigital = 10;
        String defaultSign = "";
        // The fallback of 10 digits applies when the field name is empty, the reference is null,
        // or its precision is negative. Example: a row with no currency prints a price of 2.5 with
        // ten decimals and no symbol.
        if (!isCurrency || currencyField == null || currencyField.length() == 0 || currency == null || currency.getInt(currencyField) < 0) {
            if (!isCurrency && currencyField != null && currencyField.length() != 0 && currency != null && currency.getInt(currencyField) >= 0) {
                int digital = currency.getInt(currencyField);
                fobj.getNumberFormat().setMinimumFractionDigits(digital >= 0 ? digital : defaultDigital);
            } else {
                fobj.getNumberFormat().setMinimumFractionDigits(defaultDigital);
                if (isCurrency) {
                    fobj.getCurrencyFormat().setMinimumFractionDigits(defaultDigital);
                    fobj.getCurrencyFormat().setCurrencySymbols(defaultSign);
                }
            }
        } else {
            int digital = currency.getInt(currencyField);
            String sign = currency.getString(currencySign);
            fobj.getCurrencyFormat().setMinimumFractionDigits(digital >= 0 ? digital : defaultDigital);
            fobj.getCurrencyFormat().setCurrencySymbols(sign != null && sign.length() != 0 ? sign : defaultSign);
        }
        handleDecimalFields(rowData,printRow,fobj,showZero,isCurrency,fieldKeys);
    }

    /**
     * Null and zero values (compared with compareTo, so 0.00 counts) are left out because every
     * caller passes showZero false.
     */
    protected static void handleDecimalFields(DynamicObject rowData, DataRowSet printRow, FormatObject fobj,boolean showZero,  boolean isCurrency, String... fieldKeys) {
        List<String> propertySet = PrintHelper.existProperty(rowData, fieldKeys);
        if (!propertySet.isEmpty()) {
            Format format;
            if (isCurrency) {
                // The format is built from fobj after its digits were set.
                format = FormatFactory.get(FormatTypes.Currency).getFormat(fobj);
            } else {
                format = FormatFactory.get(FormatTypes.Number).getFormat(fobj);
            }

            Iterator iterator = propertySet.iterator();
            while(iterator.hasNext()) {
                String fieldKey = (String)iterator.next();
                BigDecimal b = rowData.getBigDecimal(fieldKey);
                if (b != null && (showZero || b.compareTo(BigDecimal.ZERO) != 0)) {
                    printRow.add(fieldKey, new TextField(format.format(b)));
                }
            }
        }

    }
    /**
     * Only materialnumber and materialname are appended here. Period and the other head columns
     * print only when PrintHelper returns them.
     */
    protected static void handleStringFields(DynamicObject rowData, DataRowSet printRow, String... fieldKeys) {
        List<String> existProperty = PrintHelper.existProperty(rowData, fieldKeys);
        existProperty.add("materialnumber");//物料编码
        existProperty.add("materialname");
        Iterator iterator = existProperty.iterator();
        while(iterator.hasNext()) {
            String fieldKey = (String)iterator.next();
            switch(fieldKey) {
                case "calorg":
                case "costaccount":
                case "baseunit":
                case "currency":
                case "period":
                    // Reference fields print the referenced object's name, or an empty string when
                    // the reference is unset.
                    printRow.add(fieldKey, new TextField(rowData.get(fieldKey) == null ? "" : ((DynamicObject)rowData.get(fieldKey)).getString("name")));
                    break;
                case "materialnumber" :
                    // Prefers the row's materialnum. When that is null it falls back to the
                    // material's number, and it prints empty only when both are missing.
                    printRow.add(fieldKey,new TextField(rowData.get("materialnum") == null ? rowData.get("material") == null ? "" :((DynamicObject)rowData.get("material")).getString("number") : rowData.getString("materialnum")));
                    break;
                case "materialname" :
                    printRow.add(fieldKey, new TextField(rowData.get("material") == null ? "" : ((DynamicObject)rowData.get("material")).getString("name")));
                    break;
                // Other keys print the row's string value under the same name.
                default:
                    printRow.add(fieldKey, new TextField(rowData.getString(fieldKey)));
            }
        }
    }
}
