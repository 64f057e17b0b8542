// Stand-in for the platform class kd.bos.mvc.list.ListView: the view of a bill list (see FormView). Its rows come
// from the store: the list entity's records matching the list filters after setFilter, one row per row of the
// entity's first entry where it has one. Its list plug-ins also get the item clicks of the list toolbar "toolbarap".
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGridState;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ListView extends FormView {
    private ListSelectedRowCollection rows;

    public ListView(ListShowParameter parameter, AbstractFormPlugin... plugins) {
        super(parameter, plugins);
    }

    @Override
    public FormView open() {
        for (AbstractFormPlugin plugin : getPlugins()) {
            addItemClickListener("toolbarap", plugin);
        }
        return super.open();
    }

    @Override
    public String getEntityId() {
        return ((ListShowParameter) parameter).getBillFormId();
    }

    @Override
    protected Control createControl(String key) {
        return "billlistap".equals(key) ? new BillList() : super.createControl(key);
    }

    @Override
    protected void bindData() {
        refresh();
    }

    /** Queries the rows again: setFilter goes to the list plug-ins with the list's filters. */
    public void refresh() {
        ListShowParameter p = (ListShowParameter) parameter;
        List<QFilter> filters = new ArrayList<>();
        if (p.getListFilterParameter().getFilter() != null) {
            filters.add(p.getListFilterParameter().getFilter());
        }
        filters.addAll(p.getListFilterParameter().getQFilters());
        if (!p.getLinkQueryPkIdCollection().isEmpty()) {
            filters.add(new QFilter("id", "in", new ArrayList<>(p.getLinkQueryPkIdCollection())));
        }
        SetFilterEvent e = new SetFilterEvent(this, filters);
        for (AbstractFormPlugin plugin : getPlugins()) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).setFilter(e);
            }
        }
        String entry = null;
        for (Map.Entry<String, EntityType> t : EntityMetadataCache.getDataEntityType(getEntityId()).getAllEntities()
                .entrySet()) {
            if (entry == null && t.getValue() instanceof EntryType && !(t.getValue().getParent() instanceof EntryType)) {
                entry = t.getKey();
            }
        }
        ListSelectedRowCollection loaded = new ListSelectedRowCollection();
        for (DynamicObject row : QueryServiceHelper.query(getEntityId(), entry == null ? "id" : "id," + entry + ".id",
                e.getQFilters().toArray(new QFilter[0]))) {
            loaded.add(new ListSelectedRow(row.get("id"), entry == null ? null : row.get(entry + ".id")));
        }
        rows = loaded;
        clearSelection();
    }

    private ListSelectedRowCollection rows() {
        if (rows == null) {
            refresh();
        }
        return rows;
    }

    private BillList billList() {
        return getControl("billlistap");
    }

    /** The rows of the list's current page. */
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        EntryGridState state = billList().getEntryState();
        int from = (state.getCurrentPageIndex() - 1) * state.getPageRows();
        ListSelectedRowCollection page = new ListSelectedRowCollection();
        for (int i = Math.max(from, 0); i < rows().size() && i < from + state.getPageRows(); i++) {
            page.add(rows().get(i));
        }
        return page;
    }

    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        for (int i : billList().getEntryState().getSelectedRows()) {
            selected.add(rows().get(i));
        }
        return selected;
    }

    /** Stand-in: the user selects rows of the list (indexes over all its rows). */
    public void select(int... rowIndexes) {
        rows();
        billList().getEntryState().setSelectedRows(rowIndexes);
    }

    public void clearSelection() {
        billList().getEntryState().setSelectedRows(new int[0]);
    }

    @Override
    protected OperationResult runOperation(String operateKey) {
        OperationResult result = super.runOperation(operateKey);
        if ("refresh".equals(operateKey)) {
            refresh();
        }
        return result;
    }

    /** Stand-in: a cell of a list row about to be shown; the list plug-ins get packageData. Returns the text set. */
    public String packageData(String fieldKey, DynamicObject rowData) {
        PackageDataEvent e = new PackageDataEvent(new AbstractColumnDesc(fieldKey) {
        }, rowData);
        for (AbstractFormPlugin plugin : getPlugins()) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).packageData(e);
            }
        }
        return e.getFormatValue();
    }

    /**
     * Stand-in: the user clicks a hyperlink cell of the list (row index over all rows). The list plug-ins get
     * billListHyperLinkClick; unless one cancels, the row's bill opens for viewing.
     */
    public void billListHyperLinkClick(String fieldName, int rowIndex) {
        HyperLinkClickArgs args = new HyperLinkClickArgs(billList(), fieldName, rowIndex);
        for (AbstractFormPlugin plugin : getPlugins()) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).billListHyperLinkClick(args);
            }
        }
        if (!args.isCancel()) {
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(getEntityId());
            bill.setPkId(rows().get(rowIndex).getPrimaryKeyValue());
            bill.setStatus(OperationStatus.VIEW);
            bill.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showForm(bill);
        }
    }
}
