/*
 * Prepares the F7 selection lists used as report filters. One method gathers the warehouse ids a
 * user may pick, and the others adjust the ListShowParameter carried by a BeforeF7SelectEvent
 * before the list opens. The methods share no state.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

public class ReportF7Helper {

    /**
     * 仓库F7
     *
     * @param storageOrgs
     * @return
     */
    public static Set<Object> beforeF7Warehouse(DynamicObjectCollection storageOrgs, Object calOrgObj) {
        // Collects the warehouse ids. Ids that come from overlapping organizations are stored only
        // once.
        Set<Object> set = new HashSet<>();
        // Selected storage organizations take precedence. The accounting organization is used only
        // when no storage organization is selected.
        if (null != storageOrgs && storageOrgs.size() > 0) {
            //库存组织F7 存在数据
            for (DynamicObject info : storageOrgs) {
                //获取库存组织下的仓库
                Long[] warehouseIds = SCMHelper.getAllWarehouseIDs(info.getDynamicObject("fbasedataid").getString("number"));
                if (warehouseIds != null) {
                    for (long id : warehouseIds) {
                        set.add(id);
                    }
                }
            }
        } else {
            // With neither storage organizations nor an accounting organization there is nothing
            // to derive warehouses from, so the user is asked to choose one.
            if (calOrgObj == null) {
                throw new KDBizException(ResManager.loadKDString("请选择核算组织。",
                        "ReportF7Helper_0", "fi-cal-common"));
            }
            List<Long> wareHouseList = new ArrayList<>(16);
            // calOrgObj may be a single-select value or a multi-select collection. For any other
            // type the list stays empty and an empty array is passed below.
            if (calOrgObj instanceof DynamicObject) {
                wareHouseList = OrgHelper.getStorageOrgUnitByCalOrg(((DynamicObject) calOrgObj).getLong("id"));
            } else if (calOrgObj instanceof DynamicObjectCollection) {
                for (DynamicObject calOrg : (DynamicObjectCollection) calOrgObj) {
                    List<Long> list = OrgHelper.getStorageOrgUnitByCalOrg(calOrg.getDynamicObject("fbasedataid").getLong("id"));
                    wareHouseList.addAll(list);
                }
            }
            Long[] warehouseIds = SCMHelper.getAllWarehouseIDs(wareHouseList.toArray());
            for (long id : warehouseIds) {
                set.add(id);
            }
        }
        return set;
    }

    /**
     * 物料F7
     *
     * @param e
     */
    public static void beforeF7Select4Material(BeforeF7SelectEvent e) {
        ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
        formShowParameter.setF7ClickByFilter(true);
        formShowParameter.setShowApproved(false);
        formShowParameter.setShowUsed(false);
        formShowParameter.getListFilterParameter();

    }

    /**
     * 物料分组F7
     *
     * @param e
     */
    public static void beforeF7Select4StandardMatGroup(BeforeF7SelectEvent e) {
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        // The same constant is used both as the filter value on standard and as the groupStandard
        // custom parameter.
        Object mgs = 730148448254487552L;
        QFilter qFilter = new QFilter("standard", QCP.equals, mgs);
        showParameter.setCustomParam("groupStandard", mgs);
        showParameter.getListFilterParameter().setFilter(qFilter);
    }

    /**
     * 物料F7
     *
     * @param e
     * @param orgIds
     */
    public static void beforeF7Select4NewMaterial(BeforeF7SelectEvent e, List<Long> orgIds) {

        ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();

        Map<String, Object> params = new HashMap<>(1);
        // orgIds must not be null. Exactly one parameter is passed: isShowAllNoOrg when the list
        // is empty, useOrgs otherwise.
        if (orgIds.isEmpty()) {
            params.put("isShowAllNoOrg", "true");
            formShowParameter.setCustomParams(params);
        } else {
            params.put("useOrgs", orgIds);
            formShowParameter.setCustomParams(params);
        }
        formShowParameter.setF7ClickByFilter(true);
        formShowParameter.setShowApproved(false);
        formShowParameter.setShowUsed(false);
        formShowParameter.getListFilterParameter();

    }

}
