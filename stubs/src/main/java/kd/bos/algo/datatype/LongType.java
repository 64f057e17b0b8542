// Stand-in for the platform class kd.bos.algo.datatype.LongType: the Long column type (DataType.LongType).
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class LongType extends DataType {
    private static final long serialVersionUID = 1L;

    public LongType() {
        super("Long");
    }
}
