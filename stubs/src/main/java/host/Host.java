// Host stand-in: the host's settings (current user and org, admin or not, denied permission items,
// single-org mode, ...) that the services answer from, and the reset between scripts or tests.
package host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Host {
    private static final Map<String, String> SETTINGS = new HashMap<>();

    private Host() {
    }

    public static void set(String key, String value) {
        SETTINGS.put(key, value);
    }

    public static String get(String key) {
        return SETTINGS.get(key);
    }

    public static String get(String key, String defaultValue) {
        return SETTINGS.getOrDefault(key, defaultValue);
    }

    public static long getLong(String key, long defaultValue) {
        String v = SETTINGS.get(key);
        return v == null || v.isEmpty() ? defaultValue : Long.parseLong(v.trim());
    }

    /** A yes/no setting: "true" or "1" is yes; an absent setting takes the default. */
    public static boolean flag(String key, boolean defaultValue) {
        String v = SETTINGS.get(key);
        return v == null ? defaultValue : Filters.bool(v.trim());
    }

    /** A comma-separated list setting, empty when absent. */
    public static Set<String> list(String key) {
        String v = SETTINGS.get(key);
        Set<String> items = new LinkedHashSet<>();
        if (v != null) {
            Arrays.stream(v.split(",")).map(String::trim).filter(s -> !s.isEmpty()).forEach(items::add);
        }
        return items;
    }

    /** Whether a comma-separated list setting holds this item. */
    public static boolean listed(String key, Object item) {
        return item != null && list(key).contains(item.toString());
    }

    /** Forgets settings, store rows, extra metadata, page caches and database rows. */
    public static void reset() {
        SETTINGS.clear();
        Store.clear();
        Meta.clear();
        Db.reset();
        Session.reset();
        Forms.reset();
        Jobs.reset();
        Recorder.take();
        RESETS.forEach(Runnable::run);
    }

    private static final List<Runnable> RESETS = new ArrayList<>();

    /** Adds what a stand-in holding state of its own (locks, files) forgets on reset. */
    public static void onReset(Runnable forget) {
        RESETS.add(forget);
    }
}
