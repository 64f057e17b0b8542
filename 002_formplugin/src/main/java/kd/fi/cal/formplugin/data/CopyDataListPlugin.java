/*
 * List plugin that starts or undoes data copying for the selected copy-data settings
 * (cal_copydata). On the execute button it checks that the rows exist and opens a floating
 * progress form with their ids, which does the copying. On the delete button it deletes, in each
 * setting's target entity, the records whose dynamic field starts with the setting's fixed tag,
 * and shows the total count.
 */
package kd.fi.cal.formplugin.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * @Description 复制数据执行界面插件
 */
public class CopyDataListPlugin  extends AbstractListPlugin {
    /**
     * Toolbar item keys compared with the clicked item in beforeItemClick; other items pass
     * through untouched.
     */
    private String DOCOPY = "bar_execute";
    private String DELETECOPY = "deletecpydata";// 删除复制的数据

    @Override
    public void beforeItemClick(BeforeItemClickEvent e) {
        super.beforeItemClick(e);
        // 需要被执行的复制数据记录ID;
        String key = e.getItemKey();
        // Selected primary keys are read before branching so both actions work on the same
        // selection.
        BillList billList = (BillList)this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Object[] ids = selectedRows.getPrimaryKeyValues();
        // 复制数据
        if(DOCOPY.equals(key)){
            docopyData(ids);
            // 删除复制数据
        }else if(DELETECOPY.equals(key)){
            doDeleteCopyData(ids);
        }
    }

    /**
     * 复制数据
     */
    private void docopyData(Object[] ids) {
        if(ids == null || ids.length == 0){
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "CopyDataListPlugin_0", "fi-cal-formplugin"));
            return;
        }
        // Loads the settings only to confirm the selected ids still exist; the copy is run by the
        // progress form, not here.
        DynamicObject[] copytDataSetttings = BusinessDataServiceHelper.load("cal_copydata", "entitymeta,dynamicfield,fixedtag,copyvalue",new QFilter("id","in",ids).toArray());
        if ((copytDataSetttings == null || copytDataSetttings.length < 1) || (ids == null || ids.length == 0)) {
            this.getView().showTipNotification(ResManager.loadKDString("找不到复制数据设置的相关数据，请检查。", "CopyDataListPlugin_2", "fi-cal-formplugin"));
            return;
        }
        // 打开复制数据进度界面
        FormShowParameter lsp = new FormShowParameter();
        lsp.setFormId("cal_copydataprogresss");
        // The selected ids are the only input handed to the progress form.
        lsp.setCustomParam("copyDataParam", ids);
        lsp.getOpenStyle().setShowType(ShowType.Floating);
        this.getView().showForm(lsp);
    }

    /**
     * 删除复制数据
     */
    private void doDeleteCopyData(Object[] ids) {
        if(ids == null || ids.length == 0){
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "CopyDataListPlugin_0", "fi-cal-formplugin"));
            return;
        }
        DynamicObject[] copytDataSetttings = BusinessDataServiceHelper.load("cal_copydata", "entitymeta,dynamicfield,fixedtag,copyvalue",new QFilter("id","in",ids).toArray());
        if ((copytDataSetttings == null || copytDataSetttings.length < 1) || (ids == null || ids.length == 0)) {
            this.getView().showTipNotification(ResManager.loadKDString("找不到删除数据设置的相关数据，请检查。", "CopyDataListPlugin_3", "fi-cal-formplugin"));
            return;
        }
        // Sums the counts returned by each delete across all selected settings.
        Long deleteCount = 0L;
        for (DynamicObject copytDataSettting : copytDataSetttings){
            String entitymeta = copytDataSettting.getString("entitymeta.number");
            String dynamicfield = copytDataSettting.getString("dynamicfield");
            String fixedtag = copytDataSettting.getString("fixedtag");
            // Prefix match on the tag, e.g. tag "CP" deletes every record whose dynamic field
            // begins with "CP" in that setting's entity.
            QFilter deleteFilter = new QFilter(dynamicfield,"like", fixedtag + "%");
            // 通过固定标识来进行删除，参考字段过滤
            deleteCount += DeleteServiceHelper.delete(entitymeta,new QFilter[] {deleteFilter});
        }
        // Reports the combined number of deleted records across every selected setting.
        this.getView().showSuccessNotification(String.format(ResManager.loadKDString("总共删除数据%1$s条。", "CopyDataListPlugin_1", "fi-cal-formplugin"),deleteCount));
    }
}
