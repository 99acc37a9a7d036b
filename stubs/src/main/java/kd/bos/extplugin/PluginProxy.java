// Host stand-in: PluginProxy, calls the extensions registered for an extension point; the host
// registers none, so every call gives an empty list of answers.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class PluginProxy<T> {

    public static <T> PluginProxy<T> create(Class<T> type, String extensionPoint) {
        return new PluginProxy<>();
    }

    /** Each registered extension's answer to the call; none here. */
    public <R> List<R> callReplace(Function<T, R> call) {
        return new ArrayList<>();
    }
}
