/*
 * Builds a material range filter from a multi-select "from" material and a single "to" material,
 * for a given material property path.
 */
package kd.fi.cal.formplugin.calculate.in;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * 物料范围过滤：物料从（多选）与物料至
 */
public class MatFromToFilter {

    /**
     * 多个物料从时按物料id过滤；否则按编码范围过滤，物料从、物料至各自为空时该端不限。Never null: with no
     * material chosen the filter holds for every row.
     *
     * @param materialFrom 物料从，多选基础资料
     * @param materialTo 物料至
     * @param matProp 物料属性路径，如 material、entryentity.material
     */
    public QFilter getMatFilter(DynamicObjectCollection materialFrom, DynamicObject materialTo, String matProp) {
        // A null collection is treated the same as an empty one.
        int size = materialFrom == null ? 0 : materialFrom.size();
        // With two or more "from" materials, the filter is an id set and materialTo is ignored.
        if (size > 1) {
            Set<Object> materialIds = new HashSet<>(size);
            for (DynamicObject row : materialFrom) {
                // Each selected row must have a non-null fbasedataid.
                materialIds.add(row.getDynamicObject("fbasedataid").getPkValue());
            }
            return new QFilter(matProp, "in", materialIds);
        }
        // The always-true seed lets the optional bounds below be and-ed on, or stand alone when
        // neither applies.
        QFilter filter = QFilter.of("1 = 1");
        if (size == 1) {
            String fromNumber = materialFrom.get(0).getDynamicObject("fbasedataid").getString("number");
            // Codes are compared as text, e.g. with to "M10", code "M2" sorts above it and is
            // excluded.
            filter.and(new QFilter(matProp + ".number", ">=", fromNumber));
        }
        if (materialTo != null) {
            filter.and(new QFilter(matProp + ".number", "<=", materialTo.getString("number")));
        }
        return filter;
    }
}
