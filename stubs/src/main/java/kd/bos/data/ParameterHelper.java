// Host stand-in: ParameterHelper, a user's list options: the setting "listoption.<entity>.<key>"
// (true or false), none when unset.
package kd.bos.data;

import host.Host;

public class ParameterHelper {

    public static Object getListOption(long userId, String entity, String template, String listForm, String key) {
        String v = Host.get("listoption." + entity + "." + key);
        return v == null ? null : Boolean.valueOf(v.trim());
    }
}
