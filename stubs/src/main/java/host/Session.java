// Host stand-in: the session's open pages (views by page id), their page caches and the data locks
// held.
package host;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class Session {
    private static final Map<String, Map<String, String>> PAGE_CACHES = new LinkedHashMap<>();
    private static final Set<String> LOCKS = new LinkedHashSet<>();

    private Session() {
    }

    static void reset() {
        PAGE_CACHES.clear();
        LOCKS.clear();
    }

    /** The cache map of a page, made when first asked for. */
    public static Map<String, String> pageCache(String pageId) {
        return PAGE_CACHES.computeIfAbsent(pageId, k -> new LinkedHashMap<>());
    }

    /** The data locks the session holds. */
    public static Set<String> locks() {
        return LOCKS;
    }
}
