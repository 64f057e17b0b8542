package kd.fi.cal.common.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 物料的存货类别，取自已审核的物料核算信息（bd_materialcalinfo）的 group。控制策略 "5" 为公共信息，
 * "7" 为创建组织 createorg 私有的信息；公共信息优先于组织私有信息。
 */
public class MaterialCategoryHelper {

    private static final String PUBLIC_STRATEGY = "5";
    private static final String PRIVATE_STRATEGY = "7";

    private Map<Long, Map<Long, Long>> org2Material2Category;

    private MaterialCategoryHelper(Map<Long, Map<Long, Long>> org2Material2Category) {
        this.org2Material2Category = org2Material2Category;
    }

    /**
     * Reads the stock types of the materials once for all the given orgs and owners.
     */
    public static MaterialCategoryHelper getMaterialCategoryHelperByMat(Set<Long> orgIds, Set<Long> ownerIds,
                                                                       Set<Long> materialIds) {
        Set<Long> allOrgIds = new HashSet<>(orgIds);
        allOrgIds.addAll(ownerIds);
        Map<Long, Long> publicCategory = new HashMap<>(16);
        Map<Long, Map<Long, Long>> privateCategory = new HashMap<>(16);
        QFilter filter = new QFilter("status", "=", "C").and("masterid", "in", materialIds);
        try (DataSet infos = QueryServiceHelper.queryDataSet(MaterialCategoryHelper.class.getName(), "bd_materialcalinfo",
                "createorg,masterid,ctrlstrategy,group", filter.toArray(), null)) {
            for (Row info : infos) {
                Long materialId = info.getLong("masterid");
                Long category = info.getLong("group");
                if (category == null || category == 0L) {
                    continue;
                }
                String strategy = info.getString("ctrlstrategy");
                if (PUBLIC_STRATEGY.equals(strategy)) {
                    publicCategory.put(materialId, category);
                } else if (PRIVATE_STRATEGY.equals(strategy) && allOrgIds.contains(info.getLong("createorg"))) {
                    privateCategory.computeIfAbsent(info.getLong("createorg"), k -> new HashMap<>(16)).put(materialId, category);
                }
            }
        }
        Map<Long, Map<Long, Long>> org2Material2Category = new HashMap<>(allOrgIds.size());
        for (Long orgId : allOrgIds) {
            Map<Long, Long> material2Category = new HashMap<>(16);
            Map<Long, Long> orgCategory = privateCategory.get(orgId);
            if (orgCategory != null) {
                material2Category.putAll(orgCategory);
            }
            material2Category.putAll(publicCategory);
            // An owner without stock types of its own gets no map, so that its rows fall back to the cal org's.
            if (!material2Category.isEmpty() && (orgCategory != null || orgIds.contains(orgId))) {
                org2Material2Category.put(orgId, material2Category);
            }
        }
        return new MaterialCategoryHelper(org2Material2Category);
    }

    /**
     * Org (or owner) id to material id to stock type id. Orgs without any stock type, and owners
     * without stock types of their own, have no entry.
     */
    public Map<Long, Map<Long, Long>> getOrg2Material2Category() {
        return org2Material2Category;
    }
}
