/*
 * Describes a decimal-number column in a dynamically built entry. It supplies a DecimalField, a
 * DecimalProp and a DecimalEdit that share the element name. The column is optional, shows zero
 * values, and is not stored in the database.
 */
package kd.fi.cal.common.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.DecimalProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.DecimalEdit;
import kd.bos.metadata.entity.commonfield.DecimalField;

public class DecimalElement extends FieldElement{
    private static final long serialVersionUID = 22L;
    /**
     * Used as the field scale; it stays 0 when the element is built with the parentName
     * constructor.
     */
    private int precision;
    public DecimalElement(String name, String displayName, int precision) {
        super(name, displayName);
        this.precision = precision;

    }

    public DecimalElement(String name, String displayName, String parentName) {
        super(name, displayName, parentName);
    }

    @Override
    protected DecimalField _getField() {
        DecimalField decimal = new DecimalField();
        _updateField(decimal);
        return decimal;
    }

    /**
     * The region setting and zero display set here match the property built by _updateProp.
     */
    void _updateField(DecimalField decimal){
        decimal.setId(this.name);
        decimal.setKey(this.name);
        decimal.setMustInput(false);
        decimal.setUseRegion(true);
        decimal.setZeroShow(true);
        decimal.setScale(this.precision);
    }

    @Override
    protected DecimalProp _getProperty() {
        DecimalProp decimal = new DecimalProp();
        _updateProp(decimal);
        return decimal;
    }

    /**
     * Builds a new property on each call instead of reusing getProperty().
     */
    @Override
    public void registerEntryProp(EntryType entryType) {
        DecimalProp decimal = _getProperty();
        entryType.registerSimpleProperty(decimal);
    }

    /**
     * The data scope "[0,]" sets a lower bound of zero and no upper bound.
     */
    void _updateProp(DecimalProp decimal){
        decimal.setName(this.name);
        decimal.setDbIgnore(true);
        decimal.setAlias("");
        decimal.setMustInput(false);
        decimal.setZeroShow(true);
        decimal.setDisplayName(new LocaleString(this.displayName));
        decimal.setDbType(0);
        decimal.setDataScope("[0,]");
    }

    @Override
    public Control getControl(IFormView view) {
        DecimalEdit edit = new DecimalEdit();
        edit.setKey(this.name);
        edit.setEntryKey(parentName);
        edit.setView(view);
        edit.setModel(view.getModel());
        return edit;
    }
}
