// Stand-in for the platform class kd.bos.entity.filter.FilterCondition: a saved filter, kept as JSON
// ({"filterRow":[{"fieldName":..,"compareType":..,"value":[..],"logic":..}]}).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {
    private List<SimpleFilterRow> filterRow = new ArrayList<>();

    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<SimpleFilterRow> filterRow) {
        this.filterRow = filterRow;
    }
}
