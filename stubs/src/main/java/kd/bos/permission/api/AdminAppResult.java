// Host stand-in: AdminAppResult, the apps an administrator is limited to.
package kd.bos.permission.api;

import java.util.List;

public class AdminAppResult {
    private final List<String> appIds;

    public AdminAppResult(List<String> appIds) {
        this.appIds = appIds;
    }

    public boolean needAdminAppRange() {
        return !appIds.isEmpty();
    }

    public List<String> getAppIds() {
        return appIds;
    }
}
