/*
 * Rewrites every row with UpdateUnionFlagMapFunction, giving it the current row meta and the union
 * flag number fixed when this transform is created.
 */
package kd.fi.cal.report.newreport.stockagelrpt.dataxtransform;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockagelrpt.function.UpdateUnionFlagMapFunction;

public class UpdateUnionFlagDataxTransform implements IDataXTransform {
    private int unionflagNum;

    public UpdateUnionFlagDataxTransform(int unionflagNum) {
        this.unionflagNum = unionflagNum;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        srcData = srcData.map(new UpdateUnionFlagMapFunction(srcData.getRowMeta(), unionflagNum));
        return srcData;
    }
}
