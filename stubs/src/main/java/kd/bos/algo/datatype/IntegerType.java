// Stand-in for the platform class kd.bos.algo.datatype.IntegerType: the Integer column type (DataType.IntegerType).
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class IntegerType extends DataType {
    private static final long serialVersionUID = 1L;

    public IntegerType() {
        super("Integer");
    }
}
