/*
 * Sorts the report's final data set by the field names given at construction, for column ordering.
 * orderBy returns a new data set, so that result is the one returned.
 */
package kd.fi.cal.report.newreport.estimatedtlrpt.function;

import kd.bos.algo.DataSet;
import kd.bplat.scmc.report.core.tpl.IDataTransform;

public class FinalDataOrderTransform implements IDataTransform {

    private String[] order;

    public FinalDataOrderTransform(String[] orderFieldName) {
        this.order = orderFieldName;
    }

    @Override
    public DataSet doTransform(DataSet srcData) {

        //栏目排序
        srcData = srcData.orderBy(order);
        return srcData;
    }
}
