// Host stand-in: BaseDataCommon of kd.bos.bd.common, whether an entity is under strong control
// (setting "strongcontrol", entity numbers listed).
package kd.bos.bd.common;

import host.Host;

public class BaseDataCommon {

    public static boolean isStrongControlMode(String entity) {
        return Host.listed("strongcontrol", entity);
    }
}
