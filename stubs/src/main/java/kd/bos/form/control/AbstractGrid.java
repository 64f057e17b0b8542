// Stand-in for the platform class kd.bos.form.control.AbstractGrid: a grid control with its paging and selection
// state; its column controls are its items.
package kd.bos.form.control;

import kd.bos.form.container.Container;

public class AbstractGrid extends Container {
    private final EntryGridState entryState = new EntryGridState();

    public EntryGridState getEntryState() {
        return entryState;
    }
}
