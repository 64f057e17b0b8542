// Stand-in for the platform class kd.bos.db.tx.TX: opens plain transaction handles per thread; commit listeners
// run, and a rollback undoes the entity store's writes, when the handle that opened their transaction closes.
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;

public class TX {

    private static final ThreadLocal<Deque<TXHandle>> HANDLES = ThreadLocal.withInitial(ArrayDeque::new);

    /** Joins the current transaction, or opens one when there is none. */
    public static TXHandle required() {
        TXHandle current = HANDLES.get().peek();
        return push(new TXHandle(current == null ? null : current.owner));
    }

    public static TXHandle requiresNew() {
        return push(new TXHandle(null));
    }

    /** Outside a transaction the listener is told at once that nothing was rolled back. */
    public static void addCommitListener(CommitListener listener) {
        TXHandle current = HANDLES.get().peek();
        if (current == null) {
            listener.onEnded(false);
        } else {
            current.owner.listeners.add(listener);
        }
    }

    /** Stand-in only: inside a transaction the action runs if it rolls back (the latest first); outside, never. */
    public static void onRollback(Runnable action) {
        TXHandle current = HANDLES.get().peek();
        if (current != null) {
            current.owner.undo.push(action);
        }
    }

    private static TXHandle push(TXHandle handle) {
        HANDLES.get().push(handle);
        return handle;
    }

    static void end(TXHandle handle) {
        if (handle.closed) {
            return;
        }
        handle.closed = true;
        HANDLES.get().remove(handle);
        if (handle.owner == handle) {
            if (handle.rollback) {
                handle.undo.forEach(Runnable::run);
            }
            for (CommitListener listener : new ArrayList<>(handle.listeners)) {
                listener.onEnded(handle.rollback);
            }
        }
    }
}
