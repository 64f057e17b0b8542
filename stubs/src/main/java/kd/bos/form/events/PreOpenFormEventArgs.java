// Stand-in for the platform class kd.bos.form.events.PreOpenFormEventArgs: a form about to open; the source is its
// show parameter, which a plug-in may still change.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;

public class PreOpenFormEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    public PreOpenFormEventArgs(FormShowParameter source) {
        super(source);
    }
}
