// Stand-in for the platform class kd.bos.entity.property.VarcharProp: a text id field.
package kd.bos.entity.property;

public class VarcharProp extends PKFieldProp {
    private static final long serialVersionUID = 1L;

    public VarcharProp() {
        super(String.class);
    }
}
