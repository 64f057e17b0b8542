// Stand-in for the platform class kd.bos.metadata.form.control.FieldAp: the appearance of a field; its runtime
// control is the edit of its field's kind.
package kd.bos.metadata.form.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp<FieldAp> {
    private static final long serialVersionUID = 1L;
    private LocaleString name;
    private Field field;

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public Field getField() {
        return field;
    }

    public void setField(Field field) {
        this.field = field;
    }

    /**
     * This stub drops the flag, while the platform's FieldAp keeps it in the field's appearance
     * metadata.
     */
    public void setFireUpdEvt(boolean fireUpdEvt) {
    }

    /**
     * The flag is ignored in this stub; the platform's FieldAp stores it with the field's
     * appearance.
     */
    public void setQuickAddNew(boolean quickAddNew) {
    }

    @Override
    public Control buildRuntimeControl() {
        FieldEdit edit = field instanceof DecimalField ? new DecimalEdit() : field instanceof TextField ? new TextEdit()
                : field instanceof BasedataField ? new BasedataEdit() : new FieldEdit();
        edit.setKey(getKey());
        return edit;
    }
}
