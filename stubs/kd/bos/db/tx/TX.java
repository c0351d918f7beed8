/*
 * Stand-in for the host platform's kd.bos.db.tx.TX. The real call opens a new database
 * transaction; the stand-in store has no transactions, so the handle only records the calls.
 */
package kd.bos.db.tx;

public class TX {
    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
