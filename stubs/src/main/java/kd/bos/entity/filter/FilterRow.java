// Stand-in for the platform class kd.bos.entity.filter.FilterRow: one row of a filter panel: field, compare type,
// built filter and the values typed (as strings).
package kd.bos.entity.filter;

import java.util.List;

public class FilterRow {
    private final FilterField filterField;
    private final CompareType compareType;
    private final FilterResult filterResult;
    private final List<String> value;

    public FilterRow(FilterField filterField, CompareType compareType, FilterResult filterResult, List<String> value) {
        this.filterField = filterField;
        this.compareType = compareType;
        this.filterResult = filterResult;
        this.value = value;
    }

    public FilterField getFilterField() {
        return filterField;
    }

    public CompareType getCompareType() {
        return compareType;
    }

    public FilterResult getFilterResult() {
        return filterResult;
    }

    public List<String> getValue() {
        return value;
    }
}
