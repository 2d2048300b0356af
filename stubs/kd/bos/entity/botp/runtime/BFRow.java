/*
 * Stand-in for the host platform's bill-link tracker: one recorded link from a target row to its
 * source row.
 */
package kd.bos.entity.botp.runtime;

public class BFRow {

    private final BFRowId id;

    private final BFRowId sourceId;

    public BFRow(BFRowId id, BFRowId sourceId) {
        this.id = id;
        this.sourceId = sourceId;
    }

    @Override
    public String toString() {
        return id + " <- " + sourceId;
    }
}
