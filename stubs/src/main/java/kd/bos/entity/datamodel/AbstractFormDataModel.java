// Stand-in for the platform class kd.bos.entity.datamodel.AbstractFormDataModel: the model of a form view. It holds
// the form's data entity (a record of the form's entity, new or loaded from the store; a base-data value set by id
// becomes its record there), finds the entry that holds a field from the entity's type, keeps each entry's current
// row, gives new data and new rows their default values, and tells its listeners of changed values and added rows,
// except between beginInit and endInit.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.TextProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AbstractFormDataModel implements IDataModel {
    private final String entityId;
    private DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final List<IDataModelChangeListener> listeners = new ArrayList<>();
    private boolean dataChanged;
    private int initLevel;

    public AbstractFormDataModel(String entityId) {
        this.entityId = entityId;
    }

    /**
     * Stand-in: a new data entity of the form's entity. A new bill starts temporarily saved (billstatus A), a bill
     * form's default.
     */
    public void createNewData() {
        dataEntity = BusinessDataServiceHelper.newDynamicObject(entityId);
        applyDefaults(dataEntity, getDataEntityType());
        if (getDataEntityType().getProperty("billstatus") != null) {
            dataEntity.set("billstatus", "A");
        }
        currentRows.clear();
        dataChanged = false;
    }

    /** Stand-in: the form's data entity loaded from the store by its primary key. */
    public void load(Object pkId) {
        dataEntity = BusinessDataServiceHelper.loadSingle(pkId, entityId);
        currentRows.clear();
        dataChanged = false;
    }

    /** New data and new rows start with 0 in their decimal fields, false in their flags and no rows in their collections. */
    private static void applyDefaults(DynamicObject data, IDataEntityType type) {
        if (type == null) {
            return;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (data.get(p.getName()) == null) {
                if (p.getPropertyType() == BigDecimal.class) {
                    data.set(p.getName(), BigDecimal.ZERO);
                } else if (p.getPropertyType() == Boolean.class || p.getPropertyType() == boolean.class) {
                    data.set(p.getName(), Boolean.FALSE);
                } else if (p instanceof TextProp) {
                    data.set(p.getName(), "");
                } else if (p.getPropertyType() == DynamicObjectCollection.class) {
                    data.getDynamicObjectCollection(p.getName());
                }
            }
        }
    }

    public void addDataModelChangeListener(IDataModelChangeListener listener) {
        listeners.add(listener);
    }

    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return EntityMetadataCache.getDataEntityType(entityId);
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        initLevel = Math.max(0, initLevel - 1);
    }

    private Map<String, EntityType> entries() {
        Map<String, EntityType> entries = new LinkedHashMap<>();
        for (Map.Entry<String, EntityType> e : getDataEntityType().getAllEntities().entrySet()) {
            if (e.getValue() instanceof EntryType) {
                entries.put(e.getKey(), e.getValue());
            }
        }
        return entries;
    }

    public boolean isEntry(String key) {
        return entries().containsKey(key);
    }

    /** The entry that holds a field, or null for a header field (field keys are unique in a form; a header field wins). */
    public String getEntryKey(String key) {
        if (getDataEntityType().getProperties().containsKey(key)) {
            return null;
        }
        for (Map.Entry<String, EntityType> e : entries().entrySet()) {
            if (e.getValue().getProperties().containsKey(key)) {
                return e.getKey();
            }
        }
        return null;
    }

    private String parentEntry(String entryKey) {
        EntityType type = entries().get(entryKey);
        IDataEntityType parent = type == null ? null : type.getParent();
        return parent instanceof EntryType ? parent.getName() : null;
    }

    /** The field's property in the entity's metadata, header or entry, or null where the metadata lacks it. */
    public IDataEntityProperty getProperty(String key) {
        String entry = getEntryKey(key);
        DataEntityPropertyCollection properties = entry == null ? getDataEntityType().getProperties()
                : entries().get(entry).getProperties();
        return properties.containsKey(key) ? properties.get(key) : null;
    }

    /** A property that only carries the key, for a field the metadata lacks. */
    public static IDataEntityProperty namedProperty(String key) {
        TextProp named = new TextProp();
        named.setName(key);
        return named;
    }

    private DynamicObject row(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int r = row < 0 ? getEntryCurrentRowIndex(entryKey) : row;
        return r >= 0 && r < rows.size() ? rows.get(r) : null;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        String entry = getEntryKey(key);
        DynamicObject target = entry == null ? dataEntity : row(entry, row);
        return target == null ? null : target.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        String entry = getEntryKey(key);
        int rowIndex = entry == null ? 0 : row < 0 ? getEntryCurrentRowIndex(entry) : row;
        DynamicObject target = entry == null ? dataEntity : row(entry, rowIndex);
        if (target == null) {
            return;
        }
        Object oldValue = target.get(key);
        IDataEntityProperty property = getProperty(key);
        if (property != null && property.getPropertyType() == BigDecimal.class && (value instanceof String || value instanceof Number)) {
            // the model keeps a decimal field's value as a decimal, whatever form it was given in (text typed by the user)
            value = value.toString().trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(value.toString().trim());
        }
        target.set(key, value);
        Object newValue = target.get(key);
        dataChanged = true;
        if (initLevel > 0 || same(oldValue, newValue)) {
            return;
        }
        PropertyChangedArgs e = new PropertyChangedArgs(property != null ? property : namedProperty(key),
                new ChangeData[] { new ChangeData(rowIndex, oldValue, newValue) });
        for (IDataModelChangeListener listener : new ArrayList<>(listeners)) {
            listener.propertyChanged(e);
        }
    }

    private static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return a == b || Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        return a.equals(b);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return addRows(entryKey, 1, null)[0];
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        return addRows(entryKey, rowCount, null);
    }

    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        return addRows(entryKey, setter.getCount(), setter);
    }

    private int[] addRows(String entryKey, int count, TableValueSetter setter) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] indexes = new int[count];
        RowDataEntity[] added = new RowDataEntity[count];
        for (int i = 0; i < count; i++) {
            DynamicObject row = rows.addNew();
            row.set("seq", rows.size());
            applyDefaults(row, entries().get(entryKey));
            if (setter != null) {
                for (Map.Entry<Integer, Object> v : setter.getRow(i).entrySet()) {
                    row.set(setter.getFields().get(v.getKey()), v.getValue());
                }
            }
            indexes[i] = rows.size() - 1;
            added[i] = new RowDataEntity(indexes[i]);
        }
        dataChanged = true;
        if (initLevel == 0 && count > 0) {
            AfterAddRowEventArgs e = new AfterAddRowEventArgs(added);
            for (IDataModelChangeListener listener : new ArrayList<>(listeners)) {
                listener.afterAddRow(e);
            }
        }
        return indexes;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
        dataChanged = true;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        String parent = parentEntry(entryKey);
        DynamicObject owner = parent == null ? dataEntity : row(parent, -1);
        return owner == null ? new DynamicObjectCollection() : owner.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return getEntryEntity(entryKey).get(row);
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = currentRows.get(entryKey);
        return row != null ? row : getEntryRowCount(entryKey) > 0 ? 0 : -1;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }
}
