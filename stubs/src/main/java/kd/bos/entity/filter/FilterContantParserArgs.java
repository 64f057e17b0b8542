// Stand-in for the platform class kd.bos.entity.filter.FilterContantParserArgs: what a compare-type parser gets: the
// entity, all rows of the filter and the row being parsed.
package kd.bos.entity.filter;

import java.util.List;

import kd.bos.entity.MainEntityType;

public class FilterContantParserArgs {
    private final MainEntityType mainEntityType;
    private final List<FilterRow> filterRows;
    private final FilterRow filterRow;

    public FilterContantParserArgs(MainEntityType mainEntityType, List<FilterRow> filterRows, FilterRow filterRow) {
        this.mainEntityType = mainEntityType;
        this.filterRows = filterRows;
        this.filterRow = filterRow;
    }

    public MainEntityType getMainEntityType() {
        return mainEntityType;
    }

    public List<FilterRow> getFilterRows() {
        return filterRows;
    }

    public FilterRow getFilterRow() {
        return filterRow;
    }
}
