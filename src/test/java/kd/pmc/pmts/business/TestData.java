package kd.pmc.pmts.business;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Builds records for the stand-in platform's store. Ids come from the platform's counter, so tests
 * sharing the JVM's store never see each other's data.
 */
public final class TestData {

    private TestData() {
    }

    public static long newId() {
        return ORM.create().genLongIds("test", 1)[0];
    }

    /** A new record of the entity with the given name/value pairs. */
    public static DynamicObject record(String entity, Object... values) {
        return fill(BusinessDataServiceHelper.newDynamicObject(entity), values);
    }

    /** A new row of the record's entry with the given name/value pairs. */
    public static DynamicObject entry(DynamicObject record, String entryKey, Object... values) {
        return fill(record.getDynamicObjectCollection(entryKey).addNew(), values);
    }

    /** A reference holding just the id of a record of the entity. */
    public static DynamicObject ref(String entity, Object id) {
        return record(entity, "id", id);
    }

    public static DynamicObject save(DynamicObject record) {
        SaveServiceHelper.save(new DynamicObject[]{record});
        return record;
    }

    private static DynamicObject fill(DynamicObject object, Object... values) {
        for (int i = 0; i < values.length; i += 2) {
            object.set((String) values[i], values[i + 1]);
        }
        return object;
    }
}
