// Stand-in for the platform class kd.bos.entity.property.QtyProp: a quantity field.
package kd.bos.entity.property;

public class QtyProp extends DecimalProp {
    private static final long serialVersionUID = 1L;
}
