package kd.fi.cal.common.model;

import java.io.Serializable;

/**
 * Cost of one sub-element in a calculation, held in CalculateInParams.subElementInfoList. It is
 * serializable because CalculateInParams is.
 */
public class CostSubElementInfo implements Serializable {
	private static final long serialVersionUID = 1L;
}
