// Host stand-in: RunModeServiceHelper, the run mode of the tenant: the business clouds it does not
// show, from the setting "cloudblacklist" (cloud ids).
package kd.bos.servicehelper.runmode;

import java.util.LinkedHashMap;
import java.util.Map;

import host.Host;

public class RunModeServiceHelper {

    /** The blacklisted clouds, each id mapped to itself. */
    public static Map<String, String> getCloudBlacklist() {
        Map<String, String> clouds = new LinkedHashMap<>();
        Host.list("cloudblacklist").forEach(id -> clouds.put(id, id));
        return clouds;
    }
}
