// Stand-in for the platform class kd.bos.entity.filter.FilterResult: the filter already built for a filter row, if any.
package kd.bos.entity.filter;

import kd.bos.orm.query.QFilter;

public class FilterResult {
    private final QFilter qFilter;

    public FilterResult(QFilter qFilter) {
        this.qFilter = qFilter;
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
