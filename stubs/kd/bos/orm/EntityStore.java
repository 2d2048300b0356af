/*
 * Stand-in for the host platform's database: one in-memory store for the JVM, entity name ->
 * records by id. Saving copies a record in, loading copies it out, so a loaded record changes the
 * store only when it is saved again. A record or entry row saved with id 0 or null gets a new id
 * first, written onto the caller's object too.
 */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class EntityStore {

    private static final Map<String, Map<Long, DynamicObject>> TABLES = new LinkedHashMap<>();

    private EntityStore() {
    }

    public static synchronized void save(DynamicObject record) {
        assignIds(record);
        table(record.getDataEntityType().getName()).put(key(record.getPkValue()), copy(record));
    }

    public static synchronized DynamicObject load(String entityName, Object pk) {
        DynamicObject record = table(entityName).get(key(pk));
        return record == null ? null : copy(record);
    }

    public static synchronized List<DynamicObject> loadAll(String entityName) {
        List<DynamicObject> records = new ArrayList<>();
        for (DynamicObject record : table(entityName).values()) {
            records.add(copy(record));
        }
        return records;
    }

    public static synchronized boolean remove(String entityName, Object pk) {
        return table(entityName).remove(key(pk)) != null;
    }

    /** A deep copy: entry rows and references are copied as well. */
    public static DynamicObject copy(DynamicObject source) {
        DynamicObject target = new DynamicObject(source.getDataEntityType());
        for (String name : source.getPropertyNames()) {
            target.set(name, copyValue(source.get(name)));
        }
        return target;
    }

    private static Object copyValue(Object value) {
        if (value instanceof DynamicObject) {
            return copy((DynamicObject) value);
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            DynamicObjectCollection copied = new DynamicObjectCollection(rows.getRowType());
            for (DynamicObject row : rows) {
                copied.add(copy(row));
            }
            return copied;
        }
        return value;
    }

    private static void assignIds(DynamicObject record) {
        if (key(record.getPkValue()) == 0L) {
            record.set("id", ORM.create().genLongIds(record.getDataEntityType().getName(), 1)[0]);
        }
        for (String name : record.getPropertyNames()) {
            Object value = record.get(name);
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    assignIds(row);
                }
            }
        }
    }

    private static Map<Long, DynamicObject> table(String entityName) {
        return TABLES.computeIfAbsent(entityName, k -> new LinkedHashMap<>());
    }

    private static long key(Object pk) {
        if (pk instanceof DynamicObject) {
            return key(((DynamicObject) pk).getPkValue());
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        return pk == null || pk.toString().isEmpty() ? 0L : Long.parseLong(pk.toString());
    }
}
