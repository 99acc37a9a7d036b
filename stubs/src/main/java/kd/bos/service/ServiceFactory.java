// Host stand-in: ServiceFactory, hands out the host's services by interface or name.
package kd.bos.service;

import host.Host;
import kd.bos.license.api.ILicenseService;
import kd.bos.permission.api.PermissionService;

public class ServiceFactory {

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        return (T) getService(type.getSimpleName());
    }

    /** The licence service answers single-org mode from the setting "singleorg" (default false). */
    public static Object getService(String name) {
        if ("ILicenseService".equals(name)) {
            return (ILicenseService) () -> Host.flag("singleorg", false);
        }
        if ("PermissionService".equals(name)) {
            return new PermissionService();
        }
        return null;
    }
}
