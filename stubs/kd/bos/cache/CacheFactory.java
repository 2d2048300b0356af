/*
 * Stand-in for the host platform's cache factory: one DistributeSessionlessCache per name.
 */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    private final Map<String, DistributeSessionlessCache> caches = new ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String name) {
        return caches.computeIfAbsent(name, k -> new DistributeSessionlessCache());
    }
}
