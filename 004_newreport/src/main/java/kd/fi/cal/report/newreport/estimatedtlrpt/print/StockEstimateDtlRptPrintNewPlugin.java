/*
 * Print plugin that turns the rows of an open report view into custom print data. For the data
 * source named printhead, it adds one row with the start and end period filter values. For other
 * custom sources it reads every model row and builds one numbered print row per non-null row:
 * referenced objects print as names, and quantities, unit prices and amounts are formatted with a
 * per-user FormatObject. handleNumPriceSumFields sets that object's precision from the base unit
 * or currency before calling handleDecimalFields, so the object's settings carry from one field
 * group and row to the next. The main data load hooks only delegate to the base class.
 */
package kd.fi.cal.report.newreport.estimatedtlrpt.print;

import java.math.BigDecimal;
import java.text.Format;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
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

/**
 * @Description: 采购入库暂估明细表-打印插件
 *
 */
public class StockEstimateDtlRptPrintNewPlugin extends AbstractPrintPlugin {
    /**
     * Filter keys written into the printhead row by PrintHelper.setFilterValueToPrint.
     */
    String[] PRINT_FILTER_FIELD = new String[]{"startperiod","endperiod"};
    /**
     * Text column keys, including invorg and warehouse, passed to handleStringFields after being
     * narrowed to the template's fields.
     */
    String[] PRINT_LIST_HEAD = new String[]{"seq","period","calorg","costaccount","isvoucher","billno","billtype","materialnumber","materialname","invorg","warehouse","model","baseunit","currency"};
    /**
     * Quantity keys, formatted with the number format.
     */
    String[] PRINT_LIST_QTY = new String[]{"periodinqty", "periodnotwriteoffqty", "beforeperiodqty", "periodwriteoffqty"};
    /**
     * Unit price keys, formatted as currency using priceprecision and sign.
     */
    String[] PRINT_LIST_PRICE = new String[]{"periodinprice", "periodnotwriteoffprice", "beforeperiodprice", "periodwriteoffprice"};
    /**
     * Amount keys, formatted as currency using amtprecision and sign.
     */
    String[] PRINT_LIST_SUM = new String[]{"periodinamount", "periodnotwriteoffamount", "beforeperiodamount", "periodwriteoffamount"};


    public void beforeLoadData(BeforeLoadDataEvent evt) {
        super.beforeLoadData(evt);
    }

    /**
     * Leaves the main data source's rows as the base class loaded them.
     */
    public void afterLoadData(AfterLoadDataEvent evt) {
        super.afterLoadData(evt);
    }

    /**
     * Called for each custom data source; the source name picks between the filter header row and
     * one row per report line, and both paths append to the event's existing row list.
     */
    @Override
    public void loadCustomData(CustomDataLoadEvent e) {
        super.loadCustomData(e);
        CustomDataSource dataSource = e.getDataSource();
        //获取单据pageId，通过pageId获取当前视图对象
        String pageId = dataSource.getPageId();
        ReportView view = (ReportView) SessionManager.getCurrent().getView(pageId);
        if(view == null){
            return;
        }
        //获取报表列表
        ReportList list = (ReportList) view.getReportList();
        //获取列表模型
        ReportListModel model = (ReportListModel) list.getReportModel();
        if(model == null){
            return;
        }
        // Used to fetch all model rows from index 0 in one call.
        int count = model.getRowCount();
        if("printhead".equals(dataSource.getDsName())){
            DataRowSet typeContainer = new DataRowSet();

            ReportQueryParam param = model.getReportQueryParam();
            FilterInfo filter = param.getFilter();
            // Only the two period filters are copied; this row is the sole row added for
            // printhead.
            PrintHelper.setFilterValueToPrint(filter,typeContainer,PRINT_FILTER_FIELD);


            //添加PrintContainer信息到打印模板
            List<DataRowSet> customDataRows = e.getCustomDataRows();
            customDataRows.add(typeContainer);
        }else{
            DynamicObjectCollection datas = model.getRowData(0,count);
            List<String> field = dataSource.getQueryField();
            //dataSource的getQueryField()方法是指在模板中拉取（或称投放）的字段。
            //覆写loadCustomData方法时，一定要判断setQueryField的字段中是否存在某些要取值的字段，避免取值时bos底层报空指针
            String[] listHeadFields = PrintHelper.getExistFromPrintAndCurrent(field,PRINT_LIST_HEAD);
            String[] qtyFields = PrintHelper.getExistFromPrintAndCurrent(field,PRINT_LIST_QTY);
            String[] priceFields = PrintHelper.getExistFromPrintAndCurrent(field,PRINT_LIST_PRICE);
            String[] sumFields = PrintHelper.getExistFromPrintAndCurrent(field,PRINT_LIST_SUM);
            // A single user format object is shared by all rows and field groups and changed on
            // every handleNumPriceSumFields call, so each call must set its own precision first.
            FormatObject fobj = InteServiceHelper.getUserFormat(Long.valueOf(RequestContext.get().getUserId()));
            List<DataRowSet> reportRows = e.getCustomDataRows();
            DataRowSet printRow = null;
            // Counts only non-null rows, e.g. rows A, null, B are numbered 1 and 2.
            int seq = 1;
            for (DynamicObject rowData : datas) {
                if(rowData != null){
                    printRow = new DataRowSet();
                    printRow.add("seq",new TextField(String.valueOf(seq++)));
                    //处理字符字段
                    handleStringFields(rowData, printRow,listHeadFields);
                    //获取币别和单位
                    DynamicObject baseunit = rowData.getDynamicObject("baseunit");
                    // When the unit or currency is null, handleNumPriceSumFields uses 10 fraction
                    // digits and an empty symbol.
                    DynamicObject currency = rowData.getDynamicObject("currency");
                    //处理数量字段（精度取基本单位）
                    handleNumPriceSumFields(rowData, printRow, Boolean.FALSE, Boolean.FALSE,"precision", null,baseunit,fobj,qtyFields);
                    //处理单价字段(精度取本币精度)
                    handleNumPriceSumFields(rowData, printRow, Boolean.FALSE, Boolean.TRUE,"priceprecision","sign",currency,fobj,priceFields);
                    //处理金额字段(精度取本币精度)
                    handleNumPriceSumFields(rowData, printRow, Boolean.FALSE, Boolean.TRUE,"amtprecision","sign",currency,fobj,sumFields);
                    // Rows are added in report order.
                    reportRows.add(printRow);
                }
            }
        }

    }

    /**
     * 处理带精度字段:处理数量、单价、金额
     *
     * @param rowData 源数据
     * @param printRow 附加的打印数据包对象
     * @param showZero 是否显示0
     * @param isCurrency 是否处理币别精度
     * @param currencyField 币别精度名/单位精度名
     * @param currencySign 币别符号名
     * @param currency 单位/币别
     * @param fobj 用户数字、币别格式样式对象
     * @param fieldKeys 字段组
     */
    protected static void handleNumPriceSumFields(DynamicObject rowData, DataRowSet printRow, boolean showZero,
                                                  boolean isCurrency,String currencyField,String currencySign, DynamicObject currency,FormatObject fobj, String... fieldKeys) {
        // Chooses precision from a field of the given unit or currency object and writes it into
        // the shared format object, then formats the fields through handleDecimalFields.
        final int defaultDigital = 10;//默认精度
        final String defaultSign = "";//默认符号
        // Taken only for currency calls with a currency object whose precision field is zero or
        // more. E.g. priceprecision 4 gives the currency format at least 4 fraction digits, with
        // the currency's sign or an empty symbol when it has none.
        if (isCurrency&&currencyField!=null&&currencyField.length()!=0&&currency!=null&&currency.getInt(currencyField)>=0) {
            int digital = currency.getInt(currencyField);
            String sign = currency.getString(currencySign);
            //设置币别精度
            fobj.getCurrencyFormat().setMinimumFractionDigits(digital>=0?digital:defaultDigital);
            //设置币别符号
            fobj.getCurrencyFormat().setCurrencySymbols(sign!=null&&sign.length()!=0?sign:defaultSign);
        }else if (!isCurrency&&currencyField!=null&&currencyField.length()!=0&&currency!=null&&currency.getInt(currencyField)>=0){
            // Unit branch: only the number format is set, e.g. a base unit precision of 2 gives
            // quantities at least 2 fraction digits.
            int digital = currency.getInt(currencyField);
            //设置单位精度
            fobj.getNumberFormat().setMinimumFractionDigits(digital>=0?digital:defaultDigital);
        }else {
            //精度不存在时按默认精度设置数字格式
            fobj.getNumberFormat().setMinimumFractionDigits(defaultDigital);
            // Currency calls also reset the currency format and clear the symbol, so settings from
            // an earlier row are not reused.
            if (isCurrency) {
                fobj.getCurrencyFormat().setMinimumFractionDigits(defaultDigital);
                fobj.getCurrencyFormat().setCurrencySymbols(defaultSign);
            }
        }
        //转换成千分化的字符串
        handleDecimalFields(rowData, printRow, fobj, showZero, isCurrency,fieldKeys);
    }

    /**
     * 处理小数型字段（直接转换成字符串）
     *
     * @param rowData 源数据
     * @param printRow 附加的打印数据包对象
     * @param fobj 用户数字、币别格式样式对象
     * @param showZero 是否显示0
     * @param isCurrency 是否是币别字段/币别金额
     * @param fieldKeys 字段组
     */
    protected static void handleDecimalFields(DynamicObject rowData, DataRowSet printRow, FormatObject fobj,
                                              boolean showZero,boolean isCurrency, String... fieldKeys) {
        // Only keys PrintHelper.existProperty returns for the row are handled; an empty result
        // adds nothing.
        List<String> propertySet = PrintHelper.existProperty(rowData, fieldKeys);
        if (propertySet.isEmpty()) {
            return;
        }
        // Created after the precision is set on fobj, so it uses the current settings.
        Format format;
        if(isCurrency){
            format = FormatFactory.get(FormatTypes.Currency).getFormat(fobj);
        }else {
            format = FormatFactory.get(FormatTypes.Number).getFormat(fobj);
        }
        for (String fieldKey : propertySet) {
            BigDecimal b = rowData.getBigDecimal(fieldKey);
            // Null values add no field.
            if (b != null) {
                // Zero adds no field unless showZero is set; loadCustomData always passes false.
                if (showZero || b.compareTo(BigDecimal.ZERO) != 0) {
                    printRow.add(fieldKey, new TextField(format.format(b)));
                }
            }
        }
    }

    /**
     * 处理文本型字段
     */
    protected static void handleStringFields(DynamicObject rowData, DataRowSet printRow, String... fieldKeys) {
        // invorg, materialname and materialnumber are appended whatever existProperty returned, so
        // the returned list must accept additions.
        List<String> existProperty = PrintHelper.existProperty(rowData, fieldKeys);
        existProperty.add("invorg");
        existProperty.add("materialname");
        existProperty.add("materialnumber");
        for (String fieldKey : existProperty) {
            switch (fieldKey){
                // Reference columns print the referenced object's name, or empty text when it is
                // null.
                case "period":case "baseunit":case "currency":case "billtype":case "warehouse":case "costaccount":case "calorg":
                    printRow.add(fieldKey, new TextField(rowData.get(fieldKey)== null ? "" : ((DynamicObject)rowData.get(fieldKey)).getString("name")));
                    break;
                case "isvoucher":
                    // Flag column: a localized label when true, empty text when false.
                    printRow.add(fieldKey, rowData.getBoolean(fieldKey)? new TextField(ResManager.loadKDString("是", "StockDetailRptPrintPlugin_0", "fi-cal-report")) : new TextField(""));
                    break;
                case "model":
                    // The model column is read from matmodel; null prints empty.
                    printRow.add(fieldKey, new TextField(rowData.getString("matmodel")== null ? "": rowData.getString("matmodel")));
                    break;
                case "materialname":
                    // Material name is taken from the material reference.
                    printRow.add(fieldKey, new TextField(rowData.get("material")== null ? "" : ((DynamicObject)rowData.get("material")).getString("name")));
                    break;
                case "invorg":
                    // The invorg column reads the storageorgunit reference's name, not a property
                    // named invorg.
                    printRow.add(fieldKey, new TextField(rowData.get("storageorgunit")== null ? "" : ((DynamicObject)rowData.get("storageorgunit")).getString("name")));
                    break;
                case "materialnumber":
                    // Material number is the row's materialnum value.
                    printRow.add(fieldKey, new TextField(rowData.getString("materialnum")));
                    break;
                case"group":
                    printRow.add(fieldKey, new TextField(rowData.get("materialgroup") == null ? "" : ((DynamicObject)rowData.get("materialgroup")).getString("name")));
                    break;
                default:
                    // Other keys print the row's string value.
                    printRow.add(fieldKey, new TextField(rowData.getString(fieldKey)));
                    break;
            }
        }
    }
}
