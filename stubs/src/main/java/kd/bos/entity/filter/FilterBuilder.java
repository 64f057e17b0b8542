// Stand-in for the platform class kd.bos.entity.filter.FilterBuilder: turns a saved FilterCondition of an entity into
// a QFilter, joining its conditions in order (the entity type is kept, not checked).
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final MainEntityType entityType;
    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public void buildFilter() {
        qFilter = null;
        for (SimpleFilterRow row : condition.getFilterRow()) {
            String cp = row.getCompareType();
            Object value = cp.toLowerCase().contains("in") ? row.getValue()
                    : row.getValue().isEmpty() ? null : row.getValue().get(0);
            if (qFilter == null) {
                qFilter = new QFilter(row.getFieldName(), cp, value);
            } else if ("or".equalsIgnoreCase(row.getLogic())) {
                qFilter.or(row.getFieldName(), cp, value);
            } else {
                qFilter.and(row.getFieldName(), cp, value);
            }
        }
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
