// Stand-in for the platform class kd.bplat.scmc.report.core.tpl.IDataXTransform: one step that the report framework runs on a block's data or on the united data.
package kd.bplat.scmc.report.core.tpl;

import kd.bos.algox.DataSetX;

public interface IDataXTransform {

    DataSetX doTransform(DataSetX srcData);
}
