/*
 * Opens the business bills behind a set of ids, grouped by entity. One combined query checks which
 * ids still exist, then each entity's found bills are opened and the bill numbers that were not
 * found are reported. Both caller maps are modified: empty id sets are removed from map, and found
 * "entity#id" keys are removed from entityId2BillnoMap.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

/**
 * 查看业务单据
 */
public class ShowBizBillHelper {

    /**
     * 根据传入的单据id，要查看的单据实体，查询并打开对应的单据表单
     *
     * @param map
     * @param view
     * @param entityId2BillnoMap
     */
    public static void showForms(Map<String, Set<Object>> map, IFormView view, Map<String, String> entityId2BillnoMap) {
        if (map == null || map.isEmpty()) {
            // 没有找到关联的业务单据。
            view.showTipNotification(ResManager.loadKDString("没有找到关联的业务单据。", "CostRecordListPlugin_1", "fi-cal-formplugin"));
            return;
        }
        // 根据单据id全局查询对应的单据实体
        List<OrmInput> inputs = new ArrayList<>(16);
        Iterator<Map.Entry<String, Set<Object>>> iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Set<Object>> entry = iterator.next();
            String entity = entry.getKey();
            Set<Object> ids = entry.getValue();
            // Entities with no ids are dropped from the caller's map through the iterator, so the
            // map can be changed during the loop.
            if (ids == null || ids.isEmpty()) {
                iterator.remove();
                continue;
            }
            // Each query tags its rows with the entity name as a constant column, so rows from
            // different entities can share one DataSet and still be told apart.
            OrmInput input = new OrmInput(ShowBizBillHelper.class.getName(), entity, "id,'" + entity + "' as entity",
                    new QFilter("id", QCP.in, ids).toArray());
            inputs.add(input);
        }
        // When every entry was empty, no query runs and nothing is reported, even if
        // entityId2BillnoMap still has entries.
        if (inputs.isEmpty()) {
            return;
        }
        DataSet ds = Algo.create(ShowBizBillHelper.class.getName()).createDataSet(inputs.toArray(new OrmInput[0]));
        Map<String, Set<Object>> existIdMap = new HashMap<>(16);
        for (Row row : ds) {
            Object id = row.get("id");
            String entity = row.getString("entity");
            // Removing found ids leaves only bills whose ids were not returned. For example, with
            // keys billA#5 and billA#6 and only id 5 found, the bill number for billA#6 remains
            // and is named in the error below.
            entityId2BillnoMap.remove(entity + "#" + id);
            Set<Object> existIds = existIdMap.computeIfAbsent(entity, k -> new HashSet<>(16));
            existIds.add(id);
        }
        // 打开单据
        for (Map.Entry<String, Set<Object>> entry : existIdMap.entrySet()) {
            String entity = entry.getKey();
            Set<Object> ids = entry.getValue();
            // Sets are filled only from returned rows, so none is empty. A single bill opens
            // directly in view status in a new main tab.
            if (ids.size() == 1) {
                // 一张单子直接打开
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.setPkId(ids.iterator().next());
                showParameter.setFormId(entity);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setStatus(OperationStatus.VIEW);
                view.showForm(showParameter);
            } else if (ids.size() > 1) {
                // 多张单子打开列表
                ListShowParameter listParameter = new ListShowParameter();
                // Several bills open as the entity's list in a new main tab. The list is
                // restricted to these ids both by a filter and by link-query pk ids, and its
                // filter and quick-filter panels are hidden.
                listParameter.setBillFormId(entity);
                listParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                QFilter listQ = new QFilter("id", QCP.in, ids);
                listParameter.getListFilterParameter().setFilter(listQ);
                for (Object id : ids) {
                    listParameter.addLinkQueryPkId(id);
                }
                listParameter.setShowFilter(false);
                listParameter.setShowQuickFilter(false);
                view.showForm(listParameter);
            }
        }
        // Any key left here belongs to an id that no query returned. Their bill numbers are joined
        // with commas into one message.
        if (!entityId2BillnoMap.isEmpty()) {
            // 单据“%1$s”没有找到关联的业务单据。
            view.showErrorNotification(String.format(ResManager.loadKDString("单据“%1$s”没有找到关联的业务单据。", "ShowBizBillHelper_1", "fi-cal-common"),
                    String.join(",", entityId2BillnoMap.values())));
        }
    }

}
