// Host stand-in: RunModeServiceHelper, the business clouds the run mode hides (setting
// "cloudblacklist", cloud ids; none by default).
package kd.bos.servicehelper.runmode;

import java.util.LinkedHashMap;
import java.util.Map;

import host.Host;

public class RunModeServiceHelper {
    public static Map<String, String> getCloudBlacklist() {
        Map<String, String> clouds = new LinkedHashMap<>();
        Host.list("cloudblacklist").forEach(c -> clouds.put(c, c));
        return clouds;
    }
}
