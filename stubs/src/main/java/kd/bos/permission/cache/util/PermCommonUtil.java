// Host stand-in: PermCommonUtil, system custom parameters: the host setting "param.<name>", else the caller's default.
package kd.bos.permission.cache.util;

import host.Host;

public class PermCommonUtil {
    public static boolean hasEnabledSomethingBySysCustomParam(String paramName, boolean defaultValue) {
        return Host.flag("param." + paramName, defaultValue);
    }
}
