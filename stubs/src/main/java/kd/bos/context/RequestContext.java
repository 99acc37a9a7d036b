// Host stand-in: RequestContext, the current request: user, org and client from host settings
// ("user", default 1; "org", default 100000; "client", default "web").
package kd.bos.context;

import host.Host;
import kd.bos.lang.Lang;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();

    public static RequestContext get() {
        return CURRENT;
    }

    public static RequestContext getOrCreate() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return Host.getLong("user", 1L);
    }

    public String getUserId() {
        return String.valueOf(getCurrUserId());
    }

    public long getOrgId() {
        return Host.getLong("org", 100000L);
    }

    public Lang getLang() {
        return Lang.get();
    }

    public String getClient() {
        return Host.get("client", "web");
    }

    public String getTraceId() {
        return Host.get("traceid", "");
    }
}
