// Host stand-in: PermissionServiceHelper, permission answers from host settings: "superuser"
// (default false), "admin" (default true), "denied" (permission item ids refused to the user),
// "adminapps" (apps an admin is limited to; empty for all), "permorgs" (orgs the user may use;
// empty for all).
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import host.Host;
import kd.bos.permission.api.AdminAppResult;
import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {

    private static boolean allowed(String permItem) {
        return !Host.listed("denied", permItem);
    }

    public static boolean checkPermission(long userId, String appId, String entityNum, String permItem) {
        return allowed(permItem);
    }

    public static int checkPermission(Long userId, Long orgId, String appId, String entityNum, String permItem) {
        return allowed(permItem) ? 1 : 0;
    }

    public static int checkPermission(long userId, String dimType, Long orgId, String appId, String entityNum, String permItem) {
        return allowed(permItem) ? 1 : 0;
    }

    public static boolean hasSpecificPerm(long userId, String appId, String entityNum, String permItem) {
        return allowed(permItem);
    }

    public static boolean isSuperUser(long userId) {
        return Host.flag("superuser", false);
    }

    public static boolean isAdminUser(long userId) {
        return Host.flag("admin", true);
    }

    public static boolean isAdminUser(long userId, String adminType) {
        return Host.flag("admin", true);
    }

    public static AdminAppResult getAdminApps(long userId) {
        return new AdminAppResult(new ArrayList<>(Host.list("adminapps")));
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItem) {
        List<Long> orgs = new ArrayList<>();
        Host.list("permorgs").forEach(o -> orgs.add(Long.valueOf(o)));
        return new HasPermOrgResult(orgs.isEmpty(), orgs);
    }
}
