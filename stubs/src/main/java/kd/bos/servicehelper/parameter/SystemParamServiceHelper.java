// Host stand-in: SystemParamServiceHelper, parameters from the settings "param.NAME" (null when unset).
package kd.bos.servicehelper.parameter;

import host.Host;

public class SystemParamServiceHelper {

    /** A bill parameter of an entity, from the setting "param.<key>". */
    public static Object getBillParameter(String entity, String key) {
        return Host.get("param." + key);
    }
}
