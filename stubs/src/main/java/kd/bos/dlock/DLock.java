// Stand-in for the platform class kd.bos.dlock.DLock: a distributed lock that is always granted.
package kd.bos.dlock;

public class DLock {
    private final String key;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    public static void forceUnlock(String key) {
    }

    public boolean tryLock() {
        return true;
    }

    public String getKey() {
        return key;
    }
}
