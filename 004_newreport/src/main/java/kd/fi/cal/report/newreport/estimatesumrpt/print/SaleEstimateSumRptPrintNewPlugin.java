/*
 * Supplies print data for a sales estimate summary report, taken from the report page open in the
 * current session. For the main data source, afterLoadData swaps in one empty row. loadCustomData
 * fills each custom data source. The source named printhead gets one row with the start and end
 * period filter values. Every other custom source gets one numbered row per report row, holding
 * text fields plus quantities, prices and amounts. These numbers are formatted through a single
 * user FormatObject, whose fraction digits and currency symbol are reset before each group is
 * formatted.
 */
package kd.fi.cal.report.newreport.estimatesumrpt.print;

import java.math.BigDecimal;
import java.text.Format;
import java.util.ArrayList;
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
import kd.bos.print.core.data.datasource.MainDataSource;
import kd.bos.print.core.data.datasource.PrtDataSource;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.print.core.plugin.event.BeforeLoadDataEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.fi.cal.common.helper.PrintHelper;

public class SaleEstimateSumRptPrintNewPlugin extends  AbstractPrintPlugin {

    /**
     * These filter keys are copied into the printhead row. The column lists below are narrowed
     * against the data source's query fields before use, so a column the template does not query
     * is skipped.
     */
    String[] PRINT_FILTER_FIELD = new String[]{"startperiod","endperiod"};
    String[] PRINT_LIST_HEAD = new String[]{"seq","calorg","costaccount","materialnumber","materialname","baseunit","model","currency","period"};
    /**
     * Quantities take their fraction digits from the base unit. Prices and amounts take digits and
     * symbol from the currency.
     */
    String[] PRINT_LIST_QTY = new String[]{"beforeperiodqty","periodinqty","periodwriteoffqty","periodendqty"};
    String[] PRINT_LIST_PRICE = new String[]{"beforeperiodprice","periodinprice","periodwriteoffprice","periodendprice"};
    String[] PRINT_LIST_SUM = new String[]{"beforeperiodamount","periodinamount","periodwriteoffamount","periodendamount"};

    @Override
    public void beforeLoadData(BeforeLoadDataEvent evt) {
        super.beforeLoadData(evt);
    }
    @Override
    public void afterLoadData(AfterLoadDataEvent e) {
        super.afterLoadData(e);

        PrtDataSource dataSource = e.getDataSource();
        // Only the main data source is replaced. If the view or its report model is no longer in
        // the session, the rows super loaded stay as they are.
        if(dataSource instanceof MainDataSource){
            String pageId = ((MainDataSource)dataSource).getPageId();
            ReportView view = (ReportView) SessionManager.getCurrent().getView(pageId);
            if (view == null) {
                return;
            }
            ReportList list = (ReportList)view.getReportList();
            ReportListModel listModel = (ReportListModel)list.getReportModel();
            if (listModel == null) {
                return;
            }
            //主子表都显示，只显示字段名，没有具体数据
            List<DataRowSet> reportRows = new ArrayList(16);
            DataRowSet head = new DataRowSet();

            // This replaces whatever super loaded. The single row carries no values, so bound
            // cells print blank.
            reportRows.add(head);
            e.setDataRowSets(reportRows);

        }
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
        ReportListModel model = (ReportListModel)list.getReportModel();
        if (model == null){
            return;
        }
        // Every row of the model is read, from index 0 for count rows.
        int count = model.getRowCount();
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
            DynamicObjectCollection datas = model.getRowData(0,count);//获取单据行的数据
            List<String> field = dataSource.getQueryField();

            // Each array holds the keys PrintHelper keeps from the query fields and the matching
            // column list.
            String[] listHeadFields = PrintHelper.getExistFromPrintAndCurrent(field, PRINT_LIST_HEAD);
            String[]  qtyFields = PrintHelper.getExistFromPrintAndCurrent(field, PRINT_LIST_QTY);
            String[]  priceFields = PrintHelper.getExistFromPrintAndCurrent(field, PRINT_LIST_PRICE);
            String[]  sumFields = PrintHelper.getExistFromPrintAndCurrent(field, PRINT_LIST_SUM);
            // Fetched once per print, then mutated by every handleNumPriceSumFields call. Each
            // call therefore sets the digits it needs before formatting.
            FormatObject fobj = InteServiceHelper.getUserFormat(Long.valueOf(RequestContext.get().getUserId()));
            List<DataRowSet> reportRows =  (List<DataRowSet>)e.getCustomDataRows();
            // Numbering advances only for non-null rows, so sequence numbers stay consecutive.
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
                    DynamicObject baseunit = rowData.getDynamicObject("baseunit");
                    DynamicObject currency = rowData.getDynamicObject("currency");
                    // Quantities pass isCurrency false, so only the base unit's precision is read
                    // and the sign key is never consulted. Each of the three calls resets the
                    // format it formats with, so one group's digits do not leak into the next.
                    handleNumPriceSumFields(rowData,printRow,false ,false,"precision",null,baseunit,fobj,qtyFields);
                    handleNumPriceSumFields(rowData,printRow,false ,true,"priceprecision","sign",currency,fobj,priceFields);
                    handleNumPriceSumFields(rowData,printRow,false ,true,"amtprecision","sign",currency,fobj,sumFields);

                    reportRows.add(printRow);
                }
            }
        }

    }
    /**
     * Sets fraction digits, and for currency the symbol, on fobj, then formats the fields. A
     * reference lacking the precision field value, missing entirely, or holding a negative
     * precision falls back to 10 digits and an empty symbol.
     */
    protected static void handleNumPriceSumFields(DynamicObject rowData, DataRowSet printRow,boolean showZero, boolean isCurrency , String currencyField, String currencySign,
                                                  DynamicObject currency, FormatObject fobj, String... fieldKeys) {
        int defaultDigital = 10;
        String defaultSign = "";
        // The currency path is taken only with a non-empty field name, a non-null currency and a
        // precision of at least 0. Example: priceprecision 4 gives prices at least four decimals,
        // shown with the currency's sign, or with no symbol when sign is blank.
        if (!isCurrency || currencyField == null || currencyField.length() == 0 || currency == null || currency.getInt(currencyField) < 0) {
            // Number path: a base unit with precision 2 gives quantities at least two decimals. A
            // missing unit gives ten.
            if (!isCurrency && currencyField != null && currencyField.length() != 0 && currency != null && currency.getInt(currencyField) >= 0) {
                int digital = currency.getInt(currencyField);
                fobj.getNumberFormat().setMinimumFractionDigits(digital >= 0 ? digital : defaultDigital);
            } else {
                fobj.getNumberFormat().setMinimumFractionDigits(defaultDigital);
                // The symbol is cleared here too, so a sign set for an earlier row's currency is
                // not reused.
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
     * Formats each key PrintHelper reports as present on the row. Null values are skipped, and so
     * are values equal to zero by compareTo (0 and 0.00 alike) unless showZero is set. Every
     * caller passes false, so zero cells stay blank.
     */
    protected static void handleDecimalFields(DynamicObject rowData, DataRowSet printRow, FormatObject fobj,boolean showZero,  boolean isCurrency, String... fieldKeys) {
        List<String> propertySet = PrintHelper.existProperty(rowData, fieldKeys);
        if (!propertySet.isEmpty()) {
            Format format;
            if (isCurrency) {
                // The format is built after the digits were set, so it reflects the current row's
                // precision.
                format = FormatFactory.get(FormatTypes.Currency).getFormat(fobj);
            } else {
                format = FormatFactory.get(FormatTypes.Number).getFormat(fobj);
            }

            Iterator iterator = propertySet.iterator();
            while(iterator.hasNext()) {
                String fieldKey = (String)iterator.next();
                BigDecimal b = rowData.getBigDecimal(fieldKey);
                // A skipped key is simply absent from printRow, not added as an empty string.
                if (b != null && (showZero || b.compareTo(BigDecimal.ZERO) != 0)) {
                    printRow.add(fieldKey, new TextField(format.format(b)));
                }
            }
        }

    }
    /**
     * Appends period, materialnumber, materialname and model to the list PrintHelper returns.
     * These four are therefore printed on every row whether or not the template queried them,
     * which means the returned list must accept add.
     */
    protected static void handleStringFields(DynamicObject rowData, DataRowSet printRow, String... fieldKeys) {
        List<String> existProperty = PrintHelper.existProperty(rowData, fieldKeys);
        existProperty.add("period");//会计期间
        existProperty.add("materialnumber");//物料编码
        existProperty.add("materialname");
        existProperty.add("model");//规格型号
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
                    // The number is read from the row's materialnum value, not from a field named
                    // materialnumber.
                    printRow.add(fieldKey, new TextField(rowData.get("materialnum") == null ? "" : rowData.getString("materialnum")));
                    break;
                case "materialname" :
                    printRow.add(fieldKey, new TextField(rowData.get("material") == null ? "" : ((DynamicObject)rowData.get("material")).getString("name")));

                    break;
                case "model" :
                    // Reads the first entry of the material's multilanguagetext collection; a
                    // material with no entries there prints an empty string.
                    DynamicObjectCollection texts = rowData.get("material") == null ? null : ((DynamicObject) rowData.get("material")).getDynamicObjectCollection("multilanguagetext");
                    printRow.add(fieldKey,new TextField(texts == null || texts.isEmpty() ? "" : ((DynamicObject) texts.get(0)).getString("modelnum")));
                    break;
                // Any other key prints the row's own string value under the same name.
                default:
                    printRow.add(fieldKey, new TextField(rowData.getString(fieldKey)));
            }
        }
    }
}
