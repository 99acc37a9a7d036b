// Host stand-in: BaseDataBusinessServiceUtils, entities with versioning on are listed by the
// "versioned" setting.
package kd.bos.bd.utils;

import host.Host;

public class BaseDataBusinessServiceUtils {

    public static boolean isEnableVersion(String entity) {
        return Host.listed("versioned", entity);
    }
}
