// Stand-in for the platform class kd.bos.algo.datatype.DoubleType: the Double column type (DataType.DoubleType).
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class DoubleType extends DataType {
    private static final long serialVersionUID = 1L;

    public DoubleType() {
        super("Double");
    }
}
