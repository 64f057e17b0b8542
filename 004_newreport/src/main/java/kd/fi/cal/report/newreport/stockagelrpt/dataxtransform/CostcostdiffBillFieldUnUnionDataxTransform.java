/*
 * Adds a calbilltype string field holding "IN" to every row, then rewrites each row with
 * CostCostdiffBillFieldUnUnionMapFunction, which receives the report parameters.
 */
package kd.fi.cal.report.newreport.stockagelrpt.dataxtransform;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportBplatParam;
import kd.fi.cal.report.newreport.stockagelrpt.function.CostCostdiffBillFieldUnUnionMapFunction;

public class CostcostdiffBillFieldUnUnionDataxTransform implements IDataXTransform {
    /**
     * Report parameters, set once and passed to the map function on each call.
     */
    private StockAgeReportBplatParam reportParam;
    public CostcostdiffBillFieldUnUnionDataxTransform(StockAgeReportBplatParam reportParam) {
        this.reportParam = reportParam;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        //增加计算单据类型字段，默认值为IN
        List<Field> calbilltypefields = new ArrayList<>(16);
        List<Object> calbilltypevalues = new ArrayList<>(16);
        calbilltypefields.add(new Field("calbilltype", DataType.StringType));
        calbilltypevalues.add("IN");
        // The field must exist before the map is built, because the map function takes its row
        // meta from srcData after this call.
        srcData = srcData.addFields(calbilltypefields.toArray(new Field[0]), calbilltypevalues.toArray());

        srcData = srcData.map(new CostCostdiffBillFieldUnUnionMapFunction(srcData.getRowMeta(), reportParam));
        return srcData;
    }
}
