// Host stand-in: CtsyDBUtils, cross-tenant master data: whether an entity may only be used here (its
// master data controlled by the group tenant), from the host setting "ctsyuseonly" (entity numbers).
package kd.bos.bd.ctsy.utils;

import host.Host;

public class CtsyDBUtils {

    public static boolean ctsyBaseDataUseOnly(String entity) {
        return Host.listed("ctsyuseonly", entity);
    }
}
