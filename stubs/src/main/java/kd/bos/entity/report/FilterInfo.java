// Stand-in for the platform class kd.bos.entity.report.FilterInfo: the filter of a report: its filter items and the
// head filters of its filter panel.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class FilterInfo {
    private final List<FilterItemInfo> filterItems = new ArrayList<>();
    private final List<QFilter> headFilters = new ArrayList<>();

    public List<FilterItemInfo> getFilterItems() {
        return filterItems;
    }

    public List<QFilter> getHeadFilters() {
        return headFilters;
    }
}
