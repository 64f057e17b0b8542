// Stand-in for the platform class kd.bos.dlock.DLock: an in-process lock per key, held by the DLock object that took
// it (not by a thread) until that object is closed.
package kd.bos.dlock;

import java.util.HashMap;
import java.util.Map;

public class DLock implements AutoCloseable {

    private static final Map<String, DLock> HOLDERS = new HashMap<>();

    private final String key;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key, String description) {
        return new DLock(key);
    }

    public boolean tryLock() {
        synchronized (HOLDERS) {
            DLock holder = HOLDERS.get(key);
            if (holder != null && holder != this) {
                return false;
            }
            HOLDERS.put(key, this);
            return true;
        }
    }

    public void lock() {
        synchronized (HOLDERS) {
            while (!tryLock()) {
                try {
                    HOLDERS.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** Releases the key if this object holds it. */
    @Override
    public void close() {
        synchronized (HOLDERS) {
            if (HOLDERS.get(key) == this) {
                HOLDERS.remove(key);
                HOLDERS.notifyAll();
            }
        }
    }
}
