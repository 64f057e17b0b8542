// Stand-in for the platform class kd.bos.entity.report.AbstractReportColumn: a column of a report.
package kd.bos.entity.report;

public abstract class AbstractReportColumn {
}
