// Stand-in for the platform class kd.bos.algo.datatype.BigDecimalType: the BigDecimal column type (DataType.BigDecimalType).
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class BigDecimalType extends DataType {
    private static final long serialVersionUID = 1L;

    public BigDecimalType() {
        super("BigDecimal");
    }
}
