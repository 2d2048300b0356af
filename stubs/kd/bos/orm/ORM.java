/*
 * Stand-in for the host platform's ORM: new ids come from one counter for the whole JVM, whatever
 * key asks for them.
 */
package kd.bos.orm;

import java.util.concurrent.atomic.AtomicLong;

public class ORM {

    private static final AtomicLong NEXT_ID = new AtomicLong(100000000L);

    private ORM() {
    }

    public static ORM create() {
        return new ORM();
    }

    public long[] genLongIds(String key, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = NEXT_ID.getAndIncrement();
        }
        return ids;
    }
}
