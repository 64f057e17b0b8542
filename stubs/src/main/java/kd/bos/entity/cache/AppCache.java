// Stand-in for the platform class kd.bos.entity.cache.AppCache: one in-memory map per application; like the
// platform's distributed cache it keeps serialized values, so put and get store and return copies.
package kd.bos.entity.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each application's cache is made on its first get and lasts for the process, and a value that is
 * not Serializable is stored and returned as the same object, uncopied.
 */
public class AppCache {

    private static final Map<String, IAppCache> CACHES = new ConcurrentHashMap<>();

    public static IAppCache get(String appId) {
        return CACHES.computeIfAbsent(appId, k -> new IAppCache() {
            private final Map<String, Object> values = Collections.synchronizedMap(new HashMap<>());

            @Override
            public <T> T get(String key, Class<T> type) {
                return type.cast(copy(values.get(key)));
            }

            @Override
            public void put(String key, Object value) {
                values.put(key, copy(value));
            }
        });
    }

    private static Object copy(Object value) {
        if (!(value instanceof Serializable)) {
            return value;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(value);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                return in.readObject();
            }
        } catch (Exception e) {
            throw new IllegalStateException("cache value cannot be serialized: " + value, e);
        }
    }
}
