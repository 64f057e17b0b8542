/*
 * Passes every row of the distributed dataset through CostRecordSelectsFieldUnionMapFunction,
 * which is built from the input's row metadata; no state is kept between calls.
 */
package kd.fi.cal.report.newreport.stockdiffdetaillrpt.dataxtransform;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockdiffdetaillrpt.function.CostRecordSelectsFieldUnionMapFunction;

public class CostRecordSelectsFieldUnionDataxTransform implements IDataXTransform {

    @Override
    public DataSetX doTransform(DataSetX srcData) {

        srcData = srcData.map(new CostRecordSelectsFieldUnionMapFunction(srcData.getRowMeta()));
        return srcData;
    }
}
