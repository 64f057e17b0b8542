// Stand-in for the platform class kd.bos.form.field.FieldEdit: the edit control of a field, header or entry column.
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    public String getFieldKey() {
        return key;
    }

    public void setEntryKey(String entryKey) {
    }

    /** The field's property in the model's entity, or null where the model does not know it. */
    public IDataEntityProperty getProperty() {
        IDataModel m = getModel();
        return m instanceof AbstractFormDataModel ? ((AbstractFormDataModel) m).getProperty(key) : null;
    }
}
