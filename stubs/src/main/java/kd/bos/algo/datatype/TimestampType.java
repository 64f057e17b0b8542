// Stand-in for the platform class kd.bos.algo.datatype.TimestampType: the Timestamp column type (DataType.TimestampType).
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class TimestampType extends DataType {
    private static final long serialVersionUID = 1L;

    public TimestampType() {
        super("Timestamp");
    }
}
