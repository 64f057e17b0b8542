/*
 * Rewrites every row of the distributed dataset through CostAdjustSelectsFieldUnionMapFunction.
 * The function gets the input row layout and the combo value items given to the constructor.
 */
package kd.fi.cal.report.newreport.stockdiffdetaillrpt.dataxtransform;

import java.util.List;

import kd.bos.algox.DataSetX;
import kd.bos.entity.ValueMapItem;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockdiffdetaillrpt.function.CostAdjustSelectsFieldUnionMapFunction;

public class CostAdjustSelectsFieldUnionDataxTransform implements IDataXTransform {

    /**
     * Handed on unchanged to the map function each time doTransform runs.
     */
    private List<ValueMapItem> propComboItems;

    public CostAdjustSelectsFieldUnionDataxTransform(List<ValueMapItem> propComboItems) {
        this.propComboItems = propComboItems;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {

        srcData = srcData.map(new CostAdjustSelectsFieldUnionMapFunction(srcData.getRowMeta(), propComboItems));
        return srcData;
    }
}
