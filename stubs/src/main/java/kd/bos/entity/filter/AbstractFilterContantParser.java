// Stand-in for the platform class kd.bos.entity.filter.AbstractFilterContantParser: the base of custom compare-type
// parsers, which turn a filter row into a QFilter (and a script filter).
package kd.bos.entity.filter;

import kd.bos.orm.query.QFilter;

public abstract class AbstractFilterContantParser {
    protected abstract QFilter getQFilter(FilterContantParserArgs args);

    protected abstract String getScriptFilter(FilterContantParserArgs args);
}
