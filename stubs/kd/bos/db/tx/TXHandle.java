/*
 * Stand-in for the host platform's transaction handle. The in-memory store has no transactions,
 * so commit, markRollback and close are accepted and do nothing.
 */
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    public void commit() {
    }

    public void markRollback() {
    }

    @Override
    public void close() {
    }
}
