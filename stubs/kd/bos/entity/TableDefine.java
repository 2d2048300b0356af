/*
 * Stand-in for the host platform: the main table of an entity, known here only by its id.
 */
package kd.bos.entity;

public class TableDefine {

    private final Long tableId;

    public TableDefine(Long tableId) {
        this.tableId = tableId;
    }

    public Long getTableId() {
        return tableId;
    }
}
