// Host stand-in: the session's open pages' page caches (by page id).
package host;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Session {
    private static final Map<String, Map<String, String>> PAGE_CACHES = new LinkedHashMap<>();

    private Session() {
    }

    static void reset() {
        PAGE_CACHES.clear();
    }

    /** The cache map of a page, made when first asked for. */
    public static Map<String, String> pageCache(String pageId) {
        return PAGE_CACHES.computeIfAbsent(pageId, k -> new LinkedHashMap<>());
    }
}
