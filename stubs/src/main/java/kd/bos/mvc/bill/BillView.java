// Stand-in for the platform class kd.bos.mvc.bill.BillView: the view of a bill (see FormView): a new bill, or the
// bill of the parameter's primary key loaded from the store.
package kd.bos.mvc.bill;

import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;

public class BillView extends FormView {
    public BillView(FormShowParameter parameter, AbstractFormPlugin... plugins) {
        super(parameter, plugins);
    }
}
