// Stand-in for the platform class kd.bos.entity.format.NumberFormat: a user's number format settings.
package kd.bos.entity.format;

public class NumberFormat {
    private int minimumFractionDigits;

    public int getMinimumFractionDigits() {
        return minimumFractionDigits;
    }

    public void setMinimumFractionDigits(int minimumFractionDigits) {
        this.minimumFractionDigits = minimumFractionDigits;
    }
}
