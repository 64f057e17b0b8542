// Stand-in for the platform class kd.bos.entity.property.DecimalProp: a decimal field.
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DecimalProp extends DynamicProperty {
    private static final long serialVersionUID = 1L;

    public DecimalProp() {
        super(null, BigDecimal.class);
    }

    // Designer settings with no effect on stored or queried data here.
    public void setDataScope(String scope) {
    }

    public void setDbType(int dbType) {
    }

    public void setZeroShow(boolean zeroShow) {
    }
}
