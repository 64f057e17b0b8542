// Stand-in for the platform class kd.bos.algo.datatype.BooleanType: the Boolean column type (DataType.BooleanType).
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class BooleanType extends DataType {
    private static final long serialVersionUID = 1L;

    public BooleanType() {
        super("Boolean");
    }
}
