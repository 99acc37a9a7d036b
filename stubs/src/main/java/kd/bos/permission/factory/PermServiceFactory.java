// Host stand-in: PermServiceFactory, hands out the permission service.
package kd.bos.permission.factory;

import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class PermServiceFactory {
    public static Object getService(String name) {
        return "PermissionServiceHelper".equals(name) ? new PermissionServiceHelper() : null;
    }
}
