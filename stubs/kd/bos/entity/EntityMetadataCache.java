/*
 * Stand-in for the host platform's metadata cache: one MainEntityType per entity name, and one
 * main table id per entity, numbered in the order entities are first asked for.
 */
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private static final Map<String, TableDefine> TABLES = new HashMap<>();

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityName) {
        return TYPES.computeIfAbsent(entityName, MainEntityType::new);
    }

    public static synchronized TableDefine loadMainTableDefine(String entityName) {
        return TABLES.computeIfAbsent(entityName, k -> new TableDefine(Long.valueOf(TABLES.size() + 1L)));
    }
}
