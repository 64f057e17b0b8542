// Stand-in for the platform class kd.bos.db.tx.TXHandle: a plain transaction handle; records markRollback and ends
// its transaction on close (a rollback undoes the entity store's writes, not those of the H2 database).
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public class TXHandle implements AutoCloseable {

    /** The handle that opened the transaction this handle takes part in (itself for a new one). */
    final TXHandle owner;
    final List<CommitListener> listeners = new ArrayList<>();
    /** What a rollback runs, the latest first (TX.onRollback). */
    final Deque<Runnable> undo = new ArrayDeque<>();
    boolean rollback;
    boolean closed;

    TXHandle(TXHandle joined) {
        this.owner = joined == null ? this : joined;
    }

    public void markRollback() {
        owner.rollback = true;
    }

    @Override
    public void close() {
        TX.end(this);
    }
}
