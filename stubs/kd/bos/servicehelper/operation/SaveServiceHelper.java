/*
 * Stand-in for the host platform's save service: stores the records in the in-memory store; a
 * record or entry row whose id is 0 or null gets a new id first.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;

public class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    public static DynamicObject[] save(DynamicObject[] records) {
        for (DynamicObject record : records) {
            EntityStore.save(record);
        }
        return records;
    }

    public static DynamicObject[] update(DynamicObject[] records) {
        return save(records);
    }
}
