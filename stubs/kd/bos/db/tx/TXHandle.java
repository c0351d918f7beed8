/*
 * Stand-in for the host platform's kd.bos.db.tx.TXHandle. The real handle commits or rolls back a
 * database transaction; the stand-in store has none, so this one only remembers a rollback mark.
 */
package kd.bos.db.tx;

public class TXHandle {
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    public void close() {
        if (rollback) {
            System.err.println("transaction marked for rollback; the stand-in store keeps what was saved");
        }
    }
}
