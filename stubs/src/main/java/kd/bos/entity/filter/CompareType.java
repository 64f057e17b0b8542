// Stand-in for the platform class kd.bos.entity.filter.CompareType: the compare type chosen on a filter row, by id.
package kd.bos.entity.filter;

public class CompareType {
    private final String id;

    public CompareType(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
