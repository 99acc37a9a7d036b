// Host stand-in: the record of what plug-ins did on the views, one line an action, in order; the
// runner prints it after each command.
package host;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

public final class Recorder {
    private static final List<String> LINES = new ArrayList<>();

    private Recorder() {
    }

    public static void add(String line) {
        LINES.add(line);
    }

    /** The lines since the last take, and forgets them. */
    public static List<String> take() {
        List<String> lines = new ArrayList<>(LINES);
        LINES.clear();
        return lines;
    }

    public static String show(Object value) {
        return JSON.toJSONString(Json.value(value), SerializerFeature.DisableCircularReferenceDetect);
    }
}
