// Stand-in for the platform class kd.bos.entity.property.BasedataProp: a reference to a record of a base-data entity.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;

public class BasedataProp extends DynamicProperty {
    private static final long serialVersionUID = 1L;
    private String baseEntityId;
    private String numberProp = "number";
    private PKFieldProp refIdProp;

    public BasedataProp() {
        super(null, DynamicObject.class);
    }

    /** The referenced entity number; null when only records showed the reference and none named its entity. */
    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public String getNumberProp() {
        return numberProp;
    }

    public void setNumberProp(String numberProp) {
        this.numberProp = numberProp;
    }

    public PKFieldProp getRefIdProp() {
        return refIdProp;
    }

    public void setRefIdProp(PKFieldProp refIdProp) {
        this.refIdProp = refIdProp;
    }

    // Settings that the stand-in does not need: the referenced type comes from baseEntityId, the id from "<name>_id".
    public void setComplexType(MainEntityType type) {
    }

    public void setRefIdPropName(String name) {
    }

    public void setDisplayProp(String displayProp) {
    }
}
