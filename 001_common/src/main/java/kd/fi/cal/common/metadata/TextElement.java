/*
 * Describes a text field for a dynamically built form and acts as a clickable control for it. The
 * element name keys three objects: the designer TextField, the entity TextProp and the runtime
 * TextEdit bound to the view's model. Click listeners from either add method go into one list.
 * click() first sends beforeClick to every listener, then sends click only if no listener
 * cancelled. Each listener call runs inside a trace span.
 */
package kd.fi.cal.common.metadata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.TextProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ISuportClick;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.entity.commonfield.TextField;

public class TextElement extends FieldElement implements ISuportClick {

    private static final String SPAN_TYPE_PLUGIN = "plugin";

    /**
     * Shared by addButtonClickListener and addClickListener. Listeners are called in the order
     * they were added, and a listener added twice is called twice.
     */
    protected List<ClickListener> buttonClickListeners = new ArrayList<>();

    public TextElement(String name, String displayName) {
        super(name, displayName);
    }

    public TextElement(String name, String displayName, String parentName) {
        super(name, displayName, parentName);
    }

    public void addButtonClickListener(ClickListener listener) {
        this.buttonClickListeners.add(listener);
    }

    @Override
    protected TextField _getField() {
        TextField textField = new TextField();
        textField.setEditStyle(1);
        // Id and key both take the element name, so the field lines up with the property and
        // control built under the same name.
        _updateField(textField);
        return textField;
    }

    private void _updateField(TextField textField) {
        textField.setId(this.name);
        textField.setKey(this.name);
        textField.setMinLength(0);
        textField.setMaxLength(1000);
    }

    @Override
    protected TextProp _getProperty() {
        TextProp textProp = new TextProp();
        this._updateProp(textProp);
        return textProp;
    }

    @Override
    public Control getControl(IFormView view) {
        TextEdit textEdit = new TextEdit();
        textEdit.setKey(this.name);
        textEdit.setEntryKey(this.parentName);
        textEdit.setEntryControlKey(this.parentName);
        textEdit.setView(view);
        // The model comes from the view, so the view must be non-null.
        textEdit.setModel(view.getModel());
        return textEdit;
    }

    @Override
    public void registerEntryProp(EntryType entryType) {
        // Each call builds a new TextProp, so calling this twice for one entry type registers the
        // property twice.
        TextProp textProp = _getProperty();
        entryType.registerSimpleProperty(textProp);
    }

    void _updateProp(TextProp textProp) {
        textProp.setName(this.name);
        // Marked as ignored by the database, so the property has no stored column.
        textProp.setDbIgnore(true);
        textProp.setAlias("");
        textProp.setMustInput(false);
        textProp.setDisplayName(new LocaleString(this.displayName));
        textProp.setPrivacyType(0L);
        textProp.setFilterControlType("text");
        textProp.setSysField(false);
    }

    @Override
    public void addClickListener(ClickListener listener) {
        this.buttonClickListeners.add(listener);
    }

    @Override
    public void addItemClickListener(ItemClickListener itemClickListener) {
    }

    @Override
    public void click() {
        BeforeClickEvent e = new BeforeClickEvent(this);
        fireBeforeClick(e);
        // Any listener that cancels the before-click event stops the click event for all
        // listeners.
        if (!e.isCancel()) {
            ClickEvent e1 = new ClickEvent(this);
            fireClick(e1);
        }
    }

    protected void fireBeforeClick(BeforeClickEvent e) {
        for (ClickListener l : this.buttonClickListeners) {
            EntityTraceSpan span = EntityTracer.create("plugin", l.getClass().getName() + ".beforeClick");
            Throwable e1 = null;
            // If a listener throws, the exception is rethrown after the span closes. The loop
            // stops there, so later listeners are skipped and click() never reaches fireClick.
            try {
                l.beforeClick(e);
            } catch (Throwable e2) {
                e1 = e2;
                throw e2;
            } finally {
                if (span != null){
                    // When the listener failed, a failure in closing the span is attached as
                    // suppressed, so the listener's exception is the one that propagates.
                    // Otherwise a close failure propagates on its own.
                    if (e1 != null) {
                        try
                        {
                            span.close();
                        }
                        catch (Throwable e2)
                        {
                            e1.addSuppressed(e2);
                        }
                    } else {
                        span.close();
                    }
                }
            }
        }
    }

    protected void fireClick(ClickEvent e) {
        if (this.buttonClickListeners != null) {
            for (ClickListener l : this.buttonClickListeners) {
                EntityTraceSpan span = EntityTracer.create("plugin", l.getClass().getName() + ".click");
                Throwable e1 = null;
                try {
                    l.click(e);
                } catch (Throwable e2) {
                    e1 = e2;
                    throw e2;
                } finally {
                    if (span != null){
                        if (e1 != null) {
                            try
                            {
                                span.close();
                            }
                            catch (Throwable e2)
                            {
                                e1.addSuppressed(e2);
                            }
                        } else {
                            span.close();
                        }
                    }
                }
            }
        }
    }

}
