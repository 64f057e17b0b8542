// Stand-in for the platform class kd.bos.db.tx.TXHandle: a plain transaction handle; records markRollback and ends
// its transaction on close (the stand-in database writes are not undone).
package kd.bos.db.tx;

import java.util.ArrayList;
import java.util.List;

public class TXHandle implements AutoCloseable {

    /** The handle that opened the transaction this handle takes part in (itself for a new one). */
    final TXHandle owner;
    final List<CommitListener> listeners = new ArrayList<>();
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
