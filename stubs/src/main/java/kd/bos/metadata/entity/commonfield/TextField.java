// Stand-in for the platform class kd.bos.metadata.entity.commonfield.TextField: a text field in the designer
// metadata (its edit style and length bounds have no effect here).
package kd.bos.metadata.entity.commonfield;

public class TextField extends Field {
    private static final long serialVersionUID = 1L;

    public void setEditStyle(int editStyle) {
    }

    public void setMinLength(int minLength) {
    }

    public void setMaxLength(int maxLength) {
    }
}
