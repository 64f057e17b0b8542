/*
 * Keeps only rows whose linetype equals 1, so only the sum rows remain.
 */
package kd.fi.cal.report.newreport.stockdiffsumlrpt.dataxtransform;

import kd.bos.algo.DataSet;
import kd.bplat.scmc.report.core.tpl.IDataTransform;

/**
 * 仅显示合计行：只保留线路分类为1的行
 */
public class DiffOnlyShowSumRowDataTransform implements IDataTransform {

	@Override
	public DataSet doTransform(DataSet srcData) {
		srcData = srcData.filter("linetype=1");
		return srcData;
	}

}
