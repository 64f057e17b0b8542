// Stand-in for the platform class kd.bos.form.events.HyperLinkClickArgs: a click on a hyperlink cell of a bill list;
// a plug-in may cancel the default opening of the bill.
package kd.bos.form.events;

public class HyperLinkClickArgs extends HyperLinkClickEvent {
    private static final long serialVersionUID = 1L;
    private boolean cancel;

    public HyperLinkClickArgs(Object source, String fieldName, int rowIndex) {
        super(source, fieldName, rowIndex);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
