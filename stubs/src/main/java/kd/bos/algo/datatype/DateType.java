// Stand-in for the platform class kd.bos.algo.datatype.DateType: the Date column type (DataType.DateType).
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class DateType extends DataType {
    private static final long serialVersionUID = 1L;

    public DateType() {
        super("Date");
    }
}
