/*
 * Adds columns to an entry grid on a live form. build(view) registers each item's property on the
 * entry type named by this.name and appends controls built from a template EntryAp to the grid. It
 * then sends the column definitions to the client and refreshes the grid. The template is the
 * "entryentity" control of the form bound to this.entity, cached per thread together with its
 * original columns.
 */
package kd.fi.cal.common.metadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.FieldAp;

public class EntryElement extends Element {
    private static final long serialVersionUID = 22L;
    //entry item
    private List<Element> items = new ArrayList<>();
    private String entity;
    /**
     * Set only by build; regPropAndEdit and regField read it, so they run after build stores it.
     */
    private transient IFormView view;

    public EntryElement(String name, String entity) {
        super(name);
        this.entity = entity;
    }

    /**
     * The template grid and its original columns are cached per thread under keys that include
     * this.entity, so each entity on the same thread uses its own template. Each call
     * resets the shared cached EntryAp to the original columns and then appends the items, so
     * repeated calls do not pile up columns.
     */
    private EntryAp getEntryAp() {
        EntryAp entryAp = (EntryAp) ThreadCache.get("calinentryap" + this.entity);
        List<ControlAp<?>> entryApItems = (List) ThreadCache.get("entryapitems" + this.entity);
        if (entryAp == null) {
            String entityId = MetadataDao.getIdByNumber(this.entity, MetaCategory.Entity);
            FormMetadata formmeta = (FormMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Form);
            EntityMetadata entitymeta = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
            formmeta.bindEntityMetadata(entitymeta);
            for (ControlAp ap : formmeta.getItems()) {
                if (StringUtils.equals(ap.getKey(), "entryentity")) {
                    entryAp = (EntryAp) ap;
                    // Copied because the getItems().clear() below empties the template's own list.
                    entryApItems = new ArrayList<>(entryAp.getItems());
                    ThreadCache.put("calinentryap" + this.entity, entryAp);
                    ThreadCache.put("entryapitems" + this.entity, entryApItems);
                    break;
                }
            }
        }
        // When the form has no "entryentity" control, a bare EntryAp is used and nothing is
        // cached, so the metadata is read again on each call.
        if (entryAp == null) {
            entryAp = new EntryAp();
        }
        entryAp.setKey("entryap");
        entryAp.getItems().clear();
        if (entryApItems != null) {
            entryAp.getItems().addAll(entryApItems);
        }
        List<Element> items = getItems();
        // For a FieldElement this builds and caches the FieldAp on first use; since setItems has
        // set parentName, it is an EntryFieldAp.
        for (Element item : items) {
            FieldAp entryFieldAp = item.getFieldAp();
            entryAp.getItems().add(entryFieldAp);

        }
        entryAp.setShowSeq(true);
        return entryAp;
    }

    /**
     * Call this before any item's FieldAp is built, because FieldElement caches the FieldAp and
     * chooses its type from parentName.
     */
    public void setItems(List<Element> items) {
        this.items = items;
        for (Element item : items) {
            item.parentName = this.name;
        }
    }

    public List<Element> getItems() {
        return items;
    }

    //注册属性及控件
    public void build(IFormView view) {
        this.view = view;
        regPropAndEdit();
        regField();
    }

    @Override
    public void registerEntryProp(EntryType entryType) {
        List<Element> items = getItems();
        for (Element item : items) {
            item.registerEntryProp(entryType);
        }
    }

    @Override
    public EntryGrid getControl(IFormView view) {
        // Builds a new grid from the template, which holds the original columns plus the items.
        // Each child control is cast to FieldEdit.
        EntryGrid gg = (EntryGrid) getEntryAp().buildRuntimeControl();
        gg.setKey(this.name);
        gg.setEntryKey(this.name);
        gg.setView(view);
        gg.setModel(view.getModel());
        List<Control> items = gg.getItems();
        for (Control item : items) {
            item.setView(view);
            ((FieldEdit) item).getProperty();
        }
        return gg;
    }

    //注册属性及控件
    private void regPropAndEdit() {
        MainEntityType mainEntityType = view.getModel().getDataEntityType();
        // The entry must exist in the model's entity type under this.name, or registerEntryProp
        // receives null.
        EntryType entryType = (EntryType)mainEntityType.getAllEntities().get(this.name);
        registerEntryProp(entryType);
        registerEntryEdit((EntryGrid) view.getControl(this.name), view);

    }

    /**
     * The template's original columns are appended to entryGrid together with the item columns,
     * because the template holds both.
     */
    public void registerEntryEdit(EntryGrid entryGrid, IFormView view) {
        EntryAp entryAp = getEntryAp();
        List<Control> items = ((Container) entryAp.buildRuntimeControl()).getItems();
        for (Control item : items) {
            item.setView(view);
            entryGrid.getItems().add(item);
        }
    }

    /**
     * Sends the client a map of the grid id and the template's "columns" definition through
     * createGridColumns, then updates the grid so the new columns appear.
     */
    private void regField() {
        EntryAp ap = getEntryAp();
        Map<String, Object> mapEntry = new HashMap<>();
        mapEntry.put("id", this.name);
        mapEntry.put("columns", ap.createControl().get("columns"));
        IClientViewProxy clientViewProxy = (IClientViewProxy) view.getService(IClientViewProxy.class);
        clientViewProxy.preInvokeControlMethod(this.name, "createGridColumns", new Object[]{mapEntry});
        this.view.updateView(this.name);
    }

}
