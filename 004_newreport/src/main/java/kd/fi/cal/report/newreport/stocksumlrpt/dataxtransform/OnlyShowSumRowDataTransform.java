/*
 * Keeps only rows whose linetype is 3, 4, 5, 6 or 7 and drops every other row.
 */
package kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.core.tpl.IDataTransform;

public class OnlyShowSumRowDataTransform implements IDataTransform  {

	public OnlyShowSumRowDataTransform() {
	}
	
	@Override
	public DataSet doTransform(DataSet srcData) {
		Set<Integer> totalStrVaue = new HashSet<>();
		totalStrVaue.add(3);
		totalStrVaue.add(4);
		totalStrVaue.add(5);
		totalStrVaue.add(6);
		totalStrVaue.add(7);
		// The QFilter only builds the "in" expression; its string form is what DataSet.filter
		// applies.
		QFilter linetypeFilter = new QFilter("linetype", "in", totalStrVaue);
		srcData = srcData.filter(linetypeFilter.toString());
		return srcData;
	}

}
