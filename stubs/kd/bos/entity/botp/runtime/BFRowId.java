/*
 * Stand-in for the host platform's bill-link tracker: one row of a bill, named by the main table
 * id of its entity, its bill id and its entry id (0 for a bill without entries).
 */
package kd.bos.entity.botp.runtime;

import java.util.Objects;

public class BFRowId {

    private final Long mainTableId;

    private final Long billId;

    private final Long entryId;

    public BFRowId(Long mainTableId, Long billId, Long entryId) {
        this.mainTableId = mainTableId;
        this.billId = billId;
        this.entryId = entryId;
    }

    public Long getMainTableId() {
        return mainTableId;
    }

    public Long getBillId() {
        return billId;
    }

    public Long getEntryId() {
        return entryId;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof BFRowId)) {
            return false;
        }
        BFRowId row = (BFRowId) other;
        return Objects.equals(mainTableId, row.mainTableId) && Objects.equals(billId, row.billId)
                && Objects.equals(entryId, row.entryId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mainTableId, billId, entryId);
    }

    @Override
    public String toString() {
        return mainTableId + "/" + billId + "/" + entryId;
    }
}
