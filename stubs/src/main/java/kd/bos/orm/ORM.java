// Stand-in for the platform class kd.bos.orm.ORM: hands out new unique long ids.
package kd.bos.orm;

import java.util.concurrent.atomic.AtomicLong;

public class ORM {

    private static final AtomicLong NEXT_ID = new AtomicLong(1_000_000L);

    private static final ORM INSTANCE = new ORM();

    public static ORM create() {
        return INSTANCE;
    }

    public long genLongId(String entityName) {
        return NEXT_ID.incrementAndGet();
    }
}
