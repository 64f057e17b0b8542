/*
 * Describes a column that refers to base data in a dynamically built entry. It supplies a
 * BasedataField for the form metadata, a BasedataProp for the entity named by entityName, and a
 * BasedataEdit control. The property carries a companion id property named name plus "_id", whose
 * type idType selects, and registerEntryProp puts both on the entry type.
 */
package kd.fi.cal.common.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.Field;

public class BaseDataElement extends FieldElement{
    private static final long serialVersionUID = 22L;
    protected String entityName;
    /**
     * 1 selects a string id and any other value a long id. It takes effect only for properties
     * built after it is set.
     */
    private int idType = 0;//ref id type,0:long,1:string
    public BaseDataElement(String name, String displayName, String entityName) {
        super(name, displayName);
        this.entityName = entityName;
    }

    public BaseDataElement(String name, String displayName, String entityName, String parentName) {
        super(name, displayName, parentName);
        this.entityName = entityName;
    }

    @Override
    protected Field _getField() {
        BasedataField field = new BasedataField();
        field.setId(this.name);
        field.setKey(this.name);
        field.setMustInput(true);
        field.setViewDetail(false);
        return field;
    }

    /**
     * The property is not stored in the database and shows the referenced entity's "name" and
     * "number" properties. Its complex type comes from the entity metadata cache, so entityName
     * must name a known entity.
     */
    @Override
    protected BasedataProp _getProperty() {
        BasedataProp basedataProp = new BasedataProp();
        basedataProp.setName(this.name);
        basedataProp.setBaseEntityId(this.entityName);
        basedataProp.setComplexType(EntityMetadataCache.getDataEntityType(this.entityName));
        basedataProp.setDisplayName(new LocaleString(this.displayName));
        basedataProp.setDbIgnore(true);
        basedataProp.setAlias("");
        basedataProp.setDisplayProp("name");
        basedataProp.setNumberProp("number");
        basedataProp.setMustInput(true);
        //id
        PKFieldProp pkProp = getPkProp();
        basedataProp.setRefIdProp(pkProp);
        basedataProp.setRefIdPropName(pkProp.getName());
        return basedataProp;
    }

    /**
     * Example: an element named "material" gets a reference id property named "material_id".
     */
    private PKFieldProp getPkProp(){
        PKFieldProp o ;
        if(this.idType  == 1){
            o = new VarcharProp();
        }else {
            o = new LongProp();
        }
        o.setName(name + "_id");
        return o;
    }

    /**
     * Builds a new property on each call. The id property is registered as a simple property next
     * to the base-data property so that entry rows can hold the referenced id.
     */
    @Override
    public void registerEntryProp(EntryType entryType){
        BasedataProp basedataProp = _getProperty();
        PKFieldProp refIdProp = (PKFieldProp) basedataProp.getRefIdProp();
        entryType.registerComplexProperty(basedataProp);
        entryType.registerSimpleProperty(refIdProp);
    }

    public String getEntityName() {
        return entityName;
    }

    /**
     * parentName as the entry key binds the edit to the column of the grid this element was added
     * to.
     */
    @Override
    public Control getControl(IFormView view) {
        BasedataEdit edit = new BasedataEdit();
        edit.setKey(this.name);
        edit.setEntryKey(parentName);
        edit.setView(view);
        edit.setModel(view.getModel());
        return edit;
    }

    public void setIdType(int idType) {
        this.idType = idType;
    }

    public int getIdType() {
        return idType;
    }
}
