/*
 * Finds cost elements for materials. getDefaultMaterialElements returns the lowest-numbered
 * enabled material-type sub-element that some element detail maps to an element.
 * getCostElementsByMaterial gathers costtype and material pairs from a data set and queries
 * audited material cost info once for all of them. It keeps only the material-type sub-elements of
 * the exact pairs, so pairs without one are left out of the result.
 */
package kd.fi.cal.common.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 成本要素：子要素（cad_subelement）经要素明细（cad_elementdetail）归属要素，type 为 "1" 的子要素为材料类。
 * 物料在各成本类型下的要素取自已审核的物料成本信息（cad_matcostinfo）分录。
 */
public class CostElementHelper {

    //材料类子要素
    private static final String MATERIAL_SUBELEMENT_TYPE = "1";

    /**
     * {sub-element id, element id} of the default material element: the enabled material
     * sub-element with the lowest number that belongs to an element. Null when there is none.
     */
    public static Long[] getDefaultMaterialElements() {
        QFilter filter = new QFilter("type", "=", MATERIAL_SUBELEMENT_TYPE).and("enable", "=", Boolean.TRUE);
        // Sorting by number makes the first mapped sub-element in the loop below the
        // lowest-numbered one.
        DynamicObjectCollection subElements = QueryServiceHelper.query("cad_subelement", "id,number", filter.toArray(),
                "number");
        if (subElements.isEmpty()) {
            return null;
        }
        Set<Long> subElementIds = new HashSet<>(subElements.size());
        for (DynamicObject subElement : subElements) {
            subElementIds.add(subElement.getLong("id"));
        }
        Map<Long, Long> subElementToElement = new HashMap<>(subElements.size());
        for (DynamicObject detail : QueryServiceHelper.query("cad_elementdetail", "element,subelement",
                new QFilter("subelement", "in", subElementIds).toArray())) {
            // If a sub-element appears in several details, the last element read wins.
            subElementToElement.put(detail.getLong("subelement"), detail.getLong("element"));
        }
        // Sub-elements without a mapping are passed over. For example, if 001 has no detail and
        // 002 has one, 002 and its element are returned.
        for (DynamicObject subElement : subElements) {
            Long elementId = subElementToElement.get(subElement.getLong("id"));
            if (elementId != null) {
                return new Long[]{subElement.getLong("id"), elementId};
            }
        }
        return null;
    }

    /**
     * For the costtype and material columns of the rows, "costtypeId|materialId" to the material
     * sub-elements of the material's audited cost info under that cost type, in entry order. Pairs
     * without such a sub-element get no entry. The data set is consumed.
     */
    public static Map<String, Long[]> getCostElementsByMaterial(DataSet rows) {
        Set<Long> costTypeIds = new HashSet<>(16);
        Set<Long> materialIds = new HashSet<>(16);
        Set<String> keys = new HashSet<>(16);
        // Iterating the rows consumes the data set, so the caller cannot read it again.
        for (Row row : rows) {
            Long costTypeId = row.getLong("costtype");
            Long materialId = row.getLong("material");
            costTypeIds.add(costTypeId);
            materialIds.add(materialId);
            // The pair key, such as "7|42", later limits which query rows are kept.
            keys.add(costTypeId + "|" + materialId);
        }
        Map<String, Long[]> result = new HashMap<>(keys.size());
        // With no rows, no query is run and the empty map is returned.
        if (keys.isEmpty()) {
            return result;
        }
        // Filtering cost types and materials separately can also return mixed pairs. For example,
        // the pairs (1, A) and (2, B) may bring back (1, B), which the keys check drops.
        QFilter filter = new QFilter("costtype", "in", costTypeIds).and("material", "in", materialIds).and("status", "=", "C");
        Map<String, Set<Long>> keySubElements = new HashMap<>(keys.size());
        // try-with-resources closes the query data set even when reading fails.
        try (DataSet costInfos = QueryServiceHelper.queryDataSet(CostElementHelper.class.getName(), "cad_matcostinfo",
                "costtype,material,entryentity.subelement as subelement,entryentity.subelement.type as subelementtype",
                filter.toArray(), null)) {
            for (Row costInfo : costInfos) {
                String key = costInfo.getLong("costtype") + "|" + costInfo.getLong("material");
                Long subElementId = costInfo.getLong("subelement");
                if (keys.contains(key) && subElementId != null
                        && MATERIAL_SUBELEMENT_TYPE.equals(costInfo.getString("subelementtype"))) {
                    // A LinkedHashSet keeps first-seen entry order and drops a sub-element that
                    // repeats within the same pair.
                    keySubElements.computeIfAbsent(key, k -> new LinkedHashSet<>(4)).add(subElementId);
                }
            }
        }
        for (Map.Entry<String, Set<Long>> keySubElement : keySubElements.entrySet()) {
            // Only pairs with at least one material sub-element get a result entry.
            result.put(keySubElement.getKey(), keySubElement.getValue().toArray(new Long[0]));
        }
        return result;
    }
}
