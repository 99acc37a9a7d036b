// Host stand-in: ThreadCache, values kept for the current request; the host's runner starts each
// command as a new request, so the cache is empty at its start.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class ThreadCache {
    private static final Map<String, Object> VALUES = new HashMap<>();

    public static Object get(String key) {
        return VALUES.get(key);
    }

    /** The cached value, or the supplier's, which is kept for the rest of the request. */
    public static Object get(String key, Supplier<?> supplier) {
        if (!VALUES.containsKey(key)) {
            VALUES.put(key, supplier.get());
        }
        return VALUES.get(key);
    }

    /** Starts a new request. */
    public static void clear() {
        VALUES.clear();
    }
}
