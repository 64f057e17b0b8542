/*
 * Keeps a row when at least one of six values is nonzero: the inflow or outflow quantity, standard
 * amount or difference amount. Rows where all six are zero are dropped, and the actual amounts are
 * not tested.
 */
package kd.fi.cal.report.newreport.stockdiffdetaillrpt.dataxtransform;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;

/**
 * 过滤掉本期收入、发出的数量和金额都为零的数据
 */

public class FilterByAllZeroConditionDataxTransform implements IDataXTransform {
    @Override
    public DataSetX doTransform(DataSetX srcData) {

        StringBuilder select = new StringBuilder();
        select.append("periodinqty <> 0 or periodinstandardamount <> 0 or periodindifferamount <> 0 or ");
        select.append("periodoutqty <> 0 or periodoutstandardamount <> 0 or periodoutdifferamount <> 0 ");

        srcData = srcData.filter(select.toString());
        return srcData;
    }
}
