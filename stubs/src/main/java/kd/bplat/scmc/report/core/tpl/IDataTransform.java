// Stand-in for the platform class kd.bplat.scmc.report.core.tpl.IDataTransform: one step that the report framework runs on the result data.
package kd.bplat.scmc.report.core.tpl;

import kd.bos.algo.DataSet;

public interface IDataTransform {

    DataSet doTransform(DataSet srcData);
}
