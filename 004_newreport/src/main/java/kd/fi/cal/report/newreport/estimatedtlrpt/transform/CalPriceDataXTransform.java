/*
 * Computes the before period, period in, writeoff and notwriteoff unit prices for each row. Four
 * price fields are added at zero and the eight quantity and amount fields are zero-filled.
 * CalPriceMapFunction then fills in the prices using the report parameter.
 */
package kd.fi.cal.report.newreport.estimatedtlrpt.transform;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.estimatedtlrpt.EstimateDtlRptParam;
import kd.fi.cal.report.newreport.estimatedtlrpt.function.CalPriceMapFunction;
import kd.fi.cal.report.newreport.estimatedtlrpt.function.NullToZeroMapFunction;

public class CalPriceDataXTransform implements IDataXTransform {

    private EstimateDtlRptParam rptParam;

    public CalPriceDataXTransform(EstimateDtlRptParam reportParam, ReportDataCtx ctx) {
        rptParam = reportParam;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        List<Field> newfields = new ArrayList<>(16);
        List<Object> fieldsValues = new ArrayList<>(16);

        newfields.add(new Field("beforeperiodprice", DataType.BigDecimalType));
        fieldsValues.add(BigDecimal.ZERO);

        newfields.add(new Field("periodinprice", DataType.BigDecimalType));
        fieldsValues.add(BigDecimal.ZERO);
        newfields.add(new Field("periodwriteoffprice", DataType.BigDecimalType));
        fieldsValues.add(BigDecimal.ZERO);
        newfields.add(new Field("periodnotwriteoffprice", DataType.BigDecimalType));
        fieldsValues.add(BigDecimal.ZERO);

        // The price fields are added first, so the row meta handed to both map functions already
        // holds them. Zero-filling runs before pricing, so the price map reads zero rather than
        // null for missing quantities and amounts.
        srcData = srcData.addFields(newfields.toArray(new Field[0]), fieldsValues.toArray());

        //将数量、金额字段为空的设置为0
        srcData = srcData.map(new NullToZeroMapFunction(srcData.getRowMeta(), new String[]{"beforeperiodqty", "periodinqty", "periodwriteoffqty", "periodnotwriteoffqty", "beforeperiodamount", "periodinamount", "periodwriteoffamount", "periodnotwriteoffamount"}));
        //计算单价
        srcData = srcData.map(new CalPriceMapFunction(srcData.getRowMeta(), rptParam));
        return srcData;
    }
}
