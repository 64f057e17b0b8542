// Stand-in for the platform class kd.bos.db.tx.CommitListener: told when the transaction it was added to ends.
package kd.bos.db.tx;

public interface CommitListener {

    void onEnded(boolean rollbacked);
}
