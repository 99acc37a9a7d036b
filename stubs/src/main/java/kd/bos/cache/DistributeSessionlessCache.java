// Host stand-in: DistributeSessionlessCache, a shared cache region: values by key, kept for the run
// (time limits are not kept).
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class DistributeSessionlessCache {
    private static final Map<String, String> VALUES = new HashMap<>();
    private final String region;

    public DistributeSessionlessCache(String region) {
        this.region = region;
    }

    public void put(String key, String value, int timeout, TimeUnit unit) {
        VALUES.put(region + ":" + key, value);
    }
}
