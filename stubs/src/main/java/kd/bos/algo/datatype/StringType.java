// Stand-in for the platform class kd.bos.algo.datatype.StringType: the String column type (DataType.StringType).
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class StringType extends DataType {
    private static final long serialVersionUID = 1L;

    public StringType() {
        super("String");
    }
}
