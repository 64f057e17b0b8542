// Stand-in for the platform class kd.bos.entity.MainEntityType: the type of an entity number, with its entries.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {
    private static final long serialVersionUID = 1L;
    private final String mainOrg;

    /** Types of entity numbers that read the same records share one property collection. */
    public MainEntityType(String name, DataEntityPropertyCollection properties, String mainOrg, String alias) {
        super(name, null, properties, alias);
        this.mainOrg = mainOrg;
    }

    public String getMainOrg() {
        return mainOrg;
    }

    /** The property of that name on the header or, failing that, in an entry (depth first). */
    public IDataEntityProperty findProperty(String name) {
        return find(this, name);
    }

    private static IDataEntityProperty find(IDataEntityType type, String name) {
        IDataEntityProperty p = type.getProperties().get(name);
        if (p != null) {
            return p;
        }
        for (IDataEntityProperty q : type.getProperties()) {
            if (q instanceof EntryProp && (p = find(((EntryProp) q).getItemType(), name)) != null) {
                return p;
            }
        }
        return null;
    }

    /** This type and every entry and sub-entry type, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        collect(this, all, null);
        return all;
    }

    /** Every field of the header and the entries by name, the entries themselves left out. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        collect(this, null, fields);
        return fields;
    }

    private static void collect(IDataEntityType type, Map<String, EntityType> entities, Map<String, IDataEntityProperty> fields) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                EntryType item = ((EntryProp) p).getItemType();
                if (entities != null) {
                    entities.put(p.getName(), item);
                }
                collect(item, entities, fields);
            } else if (fields != null) {
                fields.putIfAbsent(p.getName(), p);
            }
        }
    }
}
