/*
 * Stand-in for the host platform's data service: whole records (copies) from the in-memory store.
 * The field lists are accepted and not applied; the cached loads read the store like the others.
 */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QueryRunner;

/**
 * Every load returns copies read from the in-memory EntityStore, through QueryRunner when filters
 * are given; selectFields is ignored, so whole records always come back.
 */
public class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        return QueryRunner.load(entityName, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return EntityStore.load(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectFields) {
        return EntityStore.load(entityName, pk);
    }

    public static DynamicObject loadSingle(String entityName, String selectFields, QFilter[] filters) {
        List<DynamicObject> records = QueryRunner.load(entityName, filters);
        return records.isEmpty() ? null : records.get(0);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return EntityStore.load(entityName, pk);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectFields, QFilter[] filters) {
        Map<Object, DynamicObject> records = new LinkedHashMap<>();
        for (DynamicObject record : QueryRunner.load(entityName, filters)) {
            records.put(record.getPkValue(), record);
        }
        return records;
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }
}
