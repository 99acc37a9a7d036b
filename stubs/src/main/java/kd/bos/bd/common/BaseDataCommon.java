// Host stand-in: BaseDataCommon of kd.bos.bd.common, whether an entity is under strong control
// (setting "strongcontrol", entity numbers listed); base-data system parameters from the settings
// "param.individualizebatchsize" (5000 by default) and "param.opterminationoverlimit" (stop an
// operation over the limit, false by default).
package kd.bos.bd.common;

import host.Host;

public class BaseDataCommon {

    public static boolean isStrongControlMode(String entity) {
        return Host.listed("strongcontrol", entity);
    }

    public static int getIndividualizeBatchSize() {
        return (int) Host.getLong("param.individualizebatchsize", 5000L);
    }

    public static boolean isOpTerminationOverLimit() {
        return Host.flag("param.opterminationoverlimit", false);
    }
}
