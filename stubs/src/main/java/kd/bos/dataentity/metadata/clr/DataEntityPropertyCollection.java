// Stand-in for the platform class kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection: the properties of a type, in order, keyed by name.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    private static final long serialVersionUID = 1L;

    /** The property of that name (case-insensitive), or null. */
    public IDataEntityProperty get(String name) {
        IDataEntityProperty loose = null;
        for (IDataEntityProperty p : this) {
            if (p.getName().equals(name)) {
                return p;
            }
            if (loose == null && p.getName().equalsIgnoreCase(name)) {
                loose = p;
            }
        }
        return loose;
    }

    public boolean containsKey(String name) {
        return get(name) != null;
    }
}
