/*
 * Adds four price columns, each starting at zero, and fills them through CalPriceMapFunction once
 * the amounts are known. The columns are added before the map function is created, because the
 * function is built from the widened row meta.
 */
package kd.fi.cal.report.newreport.estimatesumrpt.transform;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.estimatesumrpt.common.EstimateSumRptParam;
import kd.fi.cal.report.newreport.estimatesumrpt.function.CalPriceMapFunction;

/**
 * 在计算出金额之后，计算相关单价
 */
public class CalPriceDataXTransform implements IDataXTransform {

    private EstimateSumRptParam rptParam;

    public CalPriceDataXTransform(EstimateSumRptParam reportParam) {
        this.rptParam = reportParam;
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
        newfields.add(new Field("periodendprice", DataType.BigDecimalType));
        fieldsValues.add(BigDecimal.ZERO);
        // addFields pairs names and values by list position, so the two lists must stay aligned.
        srcData = srcData.addFields(newfields.toArray(new Field[]{}), fieldsValues.toArray());
        srcData = srcData.map(new CalPriceMapFunction(srcData.getRowMeta(), rptParam));
        return srcData;
    }

}
