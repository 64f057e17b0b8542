/*
 * Fills the stock type (stocktype_id) on inventory bills with the category mapped to each row's
 * material. The first bill decides where these fields live: on the header (balance-style entities)
 * or on an "entryentity" or "entry" collection. The org, owner and material ids are gathered from
 * the bills, and a MaterialCategoryHelper builds an org → material → category map. Each header or
 * entry row is then looked up by its owner first, falling back to the bill's org.
 * handle4NullCategoryBill narrows this to bills that have an entry row without a stock type.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 根据物料分类设置为单据填充存货类别
 */
public class MaterialCategoryHandle {

    /**
     * Does nothing for null or empty input, or when the helper returns no mapping. Rows for which
     * neither owner nor org has a map, or whose material has no category, keep their current stock
     * type.
     */
    public static void handle4Bill(DynamicObject[] bills) {
        if (bills == null || bills.length == 0) {
            return;
        }
        String entity = bills[0].getDataEntityType().getName();
        String entryKey = getBillEntryKey(entity);
        String orgName = getOrgName(bills[0]);
        Map<Long, Map<Long, Long>> org2Material2Category = getOrg2Material2Category(bills, entryKey);
        if (org2Material2Category == null || org2Material2Category.isEmpty()) {
            return;
        }
        for (DynamicObject bill : bills) {
            // The org field name comes from the first bill: calorg_id, or org_id for price bills.
            Long calorgId = bill.getLong(orgName + "_id");
            if (entryKey == null) {
                Long ownerId = bill.getLong("owner_id");
                Long materialId = bill.getLong("material_id");
                // The owner's map wins whenever it exists, even if it lacks this material. For
                // example, if owner 5 has a map without material 9 and org 7 maps material 9 to 3,
                // the stock type is left unchanged.
                Map<Long, Long> material2Category = org2Material2Category.get(ownerId);
                if (material2Category == null) {
                    material2Category = org2Material2Category.get(calorgId);
                }
                if (material2Category != null) {
                    Long stocktypeId = material2Category.get(materialId);
                    if (stocktypeId != null) {
                        bill.set("stocktype_id", stocktypeId);
                    }
                }
            } else {
                DynamicObjectCollection entry = bill.getDynamicObjectCollection(entryKey);
                for (DynamicObject entryRow : entry) {
                    Long ownerId = entryRow.getLong("owner_id");
                    Long materialId = entryRow.getLong("material_id");
                    Map<Long, Long> material2Category = org2Material2Category.get(ownerId);
                    if (material2Category == null) {
                        material2Category = org2Material2Category.get(calorgId);
                    }
                    if (material2Category == null) {
                        continue;
                    }
                    Long stocktypeId = material2Category.get(materialId);
                    if (stocktypeId == null) {
                        continue;
                    }
                    entryRow.set("stocktype_id", stocktypeId);
                }
            }
        }
    }

    /**
     * A bill is selected once, at its first entry row with no stock type. handle4Bill then refills
     * every row of the selected bills where a category is found, including rows that already had a
     * stock type.
     */
    public static void handle4NullCategoryBill(DynamicObject[] bills) {
        if (bills == null || bills.length == 0) {
            return;
        }
        // 单据的类型都相同
        String entity = bills[0].getDataEntityType().getName();
        String entryKey = getBillEntryKey(entity);
        List<DynamicObject> nullCategoryBills = new ArrayList<>(16);
        for (DynamicObject info : bills) {
            DynamicObjectCollection entrys = info.getDynamicObjectCollection(entryKey);
            for (DynamicObject entryinfo : entrys) {
                if (entryinfo.getDynamicObject("stocktype") == null) {
                    nullCategoryBills.add(info);
                    break;
                }
            }
        }
        if (!nullCategoryBills.isEmpty()) {
            handle4Bill(nullCategoryBills.toArray(new DynamicObject[0]));
        }
    }


    /**
     * 根据单据获取对应的核算组织-物料-物料分类
     * 包含业务组织的设置
     */
    private static Map<Long, Map<Long, Long>> getOrg2Material2Category(DynamicObject[] bills, String entryKey) {
        // Ids are gathered across all bills so the helper is built once for the whole batch. Here
        // each bill's own org field name is used.
        Set<Long> calorgIds = new HashSet<>(4);
        Set<Long> ownerIds = new HashSet<>(4);
        Set<Long> materialIds = new HashSet<>(4);
        for (DynamicObject bill : bills) {
            Long calorgId = bill.getLong(getOrgName(bill) + "_id");
            calorgIds.add(calorgId);
            if (entryKey == null) {
                ownerIds.add(bill.getLong("owner_id"));
                materialIds.add(bill.getLong("material_id"));
            } else {
                DynamicObjectCollection entry = bill.getDynamicObjectCollection(entryKey);
                for (DynamicObject entryRow : entry) {
                    Long ownerId = entryRow.getLong("owner_id");
                    Long materialId = entryRow.getLong("material_id");
                    ownerIds.add(ownerId);
                    materialIds.add(materialId);
                }
            }
        }
        MaterialCategoryHelper helper = MaterialCategoryHelper.getMaterialCategoryHelperByMat(calorgIds, ownerIds, materialIds);
        Map<Long, Map<Long, Long>> org2Material2Category = helper.getOrg2Material2Category();
        return org2Material2Category;
    }

    /**
     * Gives the collection that holds owner, material and stock type for each entity. Null means
     * these fields sit on the bill header, and any entity not listed here uses "entry".
     */
    private static String getBillEntryKey(String entity) {
        if ("cal_costadjust_subentity".equals(entity)
                || "cal_costadjustbill".equals(entity)
                || "cal_stdcostdiffbill".equals(entity)
                || "cal_initbill".equals(entity)
        ) {
            return "entryentity";
        }
        if ("cal_bal".equals(entity)
                || "cal_balance".equals(entity)
                || "cal_standcost_bal".equals(entity)
                || "cal_costdiffgroupbill".equals(entity)
        ) {
            return null;
        }
        return "entry";
    }

    /**
     * Price bills keep their org in "org" and other bills in "calorg"; callers append "_id" to
     * read the id.
     */
    private static String getOrgName(DynamicObject bill) {
        String entity = bill.getDataEntityType().getName();
        String orgName = "calorg";
        if ("cal_price_provbill".equals(entity) || "cal_price_revbill".equals(entity)) {
            orgName = "org";
        }
        return orgName;
    }
}
