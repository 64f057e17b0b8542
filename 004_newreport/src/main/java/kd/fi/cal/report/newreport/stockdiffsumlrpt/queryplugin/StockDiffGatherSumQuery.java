/*
 * Declares a report query that adds nothing to AbstractReportQuery and inherits all of its
 * behaviour.
 */
package kd.fi.cal.report.newreport.stockdiffsumlrpt.queryplugin;

import kd.bplat.scmc.report.core.tpl.AbstractReportQuery;

public class StockDiffGatherSumQuery extends AbstractReportQuery {
	
}
