// Stand-in for the platform class kd.bos.form.control.events.ClickEvent: a click on a control, the control as source.
package kd.bos.form.control.events;

import java.util.EventObject;

public class ClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public ClickEvent(Object source) {
        super(source);
    }
}
