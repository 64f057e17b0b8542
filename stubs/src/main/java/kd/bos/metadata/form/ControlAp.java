// Stand-in for the platform class kd.bos.metadata.form.ControlAp: the appearance of a control in the designer
// metadata; builds the runtime control.
package kd.bos.metadata.form;

import java.io.Serializable;

import kd.bos.form.control.Control;

public class ControlAp<T> implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String key;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Control buildRuntimeControl() {
        Control control = new Control();
        control.setKey(key);
        return control;
    }
}
