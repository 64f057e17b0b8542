// Stand-in for the platform class kd.bos.form.control.Control: a control of a form, known by its key, bound to a
// view and the view's model.
package kd.bos.form.control;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

public class Control {
    protected String key;
    protected IFormView view;
    protected IDataModel model;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IDataModel getModel() {
        return model != null ? model : view != null ? view.getModel() : null;
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }
}
