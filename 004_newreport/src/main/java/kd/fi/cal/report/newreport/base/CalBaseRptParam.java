package kd.fi.cal.report.newreport.base;

import java.io.Serializable;

/**
 * Base of the report parameter classes. It holds nothing itself; it is serializable so that the
 * fields of its serializable subclasses travel with the functions that carry them.
 */
public class CalBaseRptParam implements Serializable {

    private static final long serialVersionUID = 1L;
}
