// Host stand-in: ManageServiceHelper, the disabled business clouds and apps, from the settings
// "disabledclouds" and "disabledapps".
package kd.bos.servicehelper.smc;

import java.util.Set;

import host.Host;

public class ManageServiceHelper {
    public static Set<String> getDisabledCloudIds() {
        return Host.list("disabledclouds");
    }

    public static Set<String> getDisabledAppIds() {
        return Host.list("disabledapps");
    }
}
