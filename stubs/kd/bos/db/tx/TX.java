/*
 * Stand-in for the host platform's transactions: see TXHandle.
 */
package kd.bos.db.tx;

public class TX {

    private TX() {
    }

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
