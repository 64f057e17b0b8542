// Stand-in for the platform class kd.bos.metadata.entity.commonfield.DecimalField: a decimal field in the designer
// metadata, with its scale.
package kd.bos.metadata.entity.commonfield;

public class DecimalField extends Field {
    private static final long serialVersionUID = 1L;
    private int scale;

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public void setUseRegion(boolean useRegion) {
    }

    public void setZeroShow(boolean zeroShow) {
    }
}
