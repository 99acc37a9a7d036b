// Host stand-in: CtsyDBUtils, cross-tenant master data control: whether an entity may only be used
// here (maintained in the group tenant), from the setting "ctsyuseonly" (entity names).
package kd.bos.bd.ctsy.utils;

import host.Host;

public class CtsyDBUtils {

    public static boolean ctsyBaseDataUseOnly(String entity) {
        return Host.listed("ctsyuseonly", entity);
    }
}
