// Stand-in for the platform class kd.bos.entity.report.FilterItemInfo: one condition of a report filter: field,
// compare type and value.
package kd.bos.entity.report;

public class FilterItemInfo {
    private String propName;
    private String compareType;
    private Object value;

    public String getPropName() {
        return propName;
    }

    public void setPropName(String propName) {
        this.propName = propName;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
