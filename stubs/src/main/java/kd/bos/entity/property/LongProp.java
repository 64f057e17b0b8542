// Stand-in for the platform class kd.bos.entity.property.LongProp: a long integer (id) field.
package kd.bos.entity.property;

public class LongProp extends PKFieldProp {
    private static final long serialVersionUID = 1L;

    public LongProp() {
        super(Long.class);
    }
}
