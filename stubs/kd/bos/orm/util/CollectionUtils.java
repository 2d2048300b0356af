/*
 * Stand-in for the host platform's collection helpers.
 */
package kd.bos.orm.util;

import java.util.Collection;

public class CollectionUtils {

    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return kd.bos.util.CollectionUtils.isEmpty(collection);
    }
}
