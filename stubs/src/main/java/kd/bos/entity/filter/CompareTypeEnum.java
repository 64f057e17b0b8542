// Stand-in for the platform class kd.bos.entity.filter.CompareTypeEnum: the compare types of filter conditions, by
// id (here the operator itself).
package kd.bos.entity.filter;

public enum CompareTypeEnum {
    EQUAL("=");

    private final String id;

    CompareTypeEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
