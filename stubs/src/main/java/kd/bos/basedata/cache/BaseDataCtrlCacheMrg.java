// Host stand-in: BaseDataCtrlCacheMrg, the base-data control caches. The host keeps no cached
// values; each entry put and each clearing is recorded so that a script sees which caches a
// plug-in refreshes.
package kd.bos.basedata.cache;

import java.util.HashMap;
import java.util.Map;

import host.Recorder;

public class BaseDataCtrlCacheMrg {

    public static String getType4CtrlStrgy() {
        return "BD_CTRL_STRATEGY";
    }

    public static String getType4BaseDataCtrlPlugin() {
        return "BD_CTRL_PLUGIN";
    }

    /** The local control cache of this node; clearing it is recorded. */
    public static Map<String, Object> getLocalCtrlCache() {
        return new HashMap<String, Object>() {
            private static final long serialVersionUID = 1L;

            @Override
            public void clear() {
                super.clear();
                Recorder.add("cache cleared: local control cache");
            }
        };
    }

    public static void putCache(String type, String key, String value) {
        Recorder.add("cache put: " + type + " " + key + " = " + value);
    }

    public static void clearCache(String type) {
        Recorder.add("cache cleared: " + type);
    }

    public static void clearCache(String type, String key) {
        Recorder.add("cache cleared: " + type + " " + key);
    }

    public static void clearCacheWithPrefix(String type, String prefix) {
        Recorder.add("cache cleared: " + type + " " + prefix + "*");
    }
}
