// Host stand-in: the host's start. Runs a script (a file, or standard input), one command a line,
// '#' for comments, and prints after each command what came back. See README for the commands.
package host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;

public final class Main {
    /** A command: the rest of its line in, what to print out. */
    public interface Command {
        String run(String args) throws Exception;
    }

    private static final Map<String, Command> COMMANDS = new LinkedHashMap<>();

    static {
        COMMANDS.put("setting", Main::setting);
        COMMANDS.put("meta", a -> {
            Meta.load(Paths.get(a.trim()));
            return "metadata loaded";
        });
        COMMANDS.put("data", Main::data);
        COMMANDS.put("sql", Main::sql);
        COMMANDS.put("api", Main::api);
        COMMANDS.put("print", Main::print);
    }

    static {
        try {
            Class.forName("host.Forms");
        } catch (ClassNotFoundException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private Main() {
    }

    /** Adds a command to the runner. */
    public static void register(String name, Command command) {
        COMMANDS.put(name, command);
    }

    public static void main(String[] args) throws IOException {
        BufferedReader in = args.length > 0 ? Files.newBufferedReader(Paths.get(args[0]), StandardCharsets.UTF_8)
                : new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            String s = line.trim();
            if (s.isEmpty() || s.startsWith("#")) {
                continue;
            }
            System.out.println("> " + s);
            String out = run(s);
            if (!out.isEmpty()) {
                System.out.println(out);
            }
        }
    }

    /** Runs one command line and returns what it printed; an error is printed, not thrown. */
    public static String run(String line) {
        kd.bos.cache.ThreadCache.clear();
        String s = line.trim();
        int sp = s.indexOf(' ');
        String name = sp < 0 ? s : s.substring(0, sp);
        String args = sp < 0 ? "" : s.substring(sp + 1).trim();
        Command c = COMMANDS.get(name);
        if (c == null) {
            return "unknown command: " + name;
        }
        try {
            return c.run(args);
        } catch (Exception e) {
            Throwable t = e.getCause() != null && !(e instanceof RuntimeException) ? e.getCause() : e;
            return "error: " + t.getClass().getSimpleName() + ": " + t.getMessage();
        }
    }

    /** Splits "WORD rest" into the word and the rest. */
    static String[] head(String args) {
        int sp = args.indexOf(' ');
        return sp < 0 ? new String[] {args, ""} : new String[] {args.substring(0, sp), args.substring(sp + 1).trim()};
    }

    static JSONObject json(String text) {
        return text == null || text.trim().isEmpty() ? new JSONObject(true) : JSON.parseObject(text, Feature.OrderedField);
    }

    static String show(Object value) {
        return JSON.toJSONString(Json.data(value), SerializerFeature.WriteMapNullValue, SerializerFeature.DisableCircularReferenceDetect);
    }

    private static String setting(String args) {
        String[] kv = head(args);
        Host.set(kv[0], kv[1]);
        return "";
    }

    private static String data(String args) {
        String[] kv = head(args);
        DynamicObject row = Json.toRow(Meta.type(kv[0]), json(kv[1]));
        Store.put(kv[0], row);
        return "";
    }

    private static String sql(String args) {
        Object r = Db.run(args);
        if (r instanceof List) {
            StringBuilder sb = new StringBuilder();
            for (Object row : (List<?>) r) {
                sb.append(sb.length() == 0 ? "" : "\n").append(show(row));
            }
            return sb.length() == 0 ? "(no rows)" : sb.toString();
        }
        Tables.refresh(args);
        return r + " row(s) changed";
    }

    private static String api(String args) throws ReflectiveOperationException {
        String[] kv = head(args);
        IBillWebApiPlugin plugin = (IBillWebApiPlugin) Plugins.create(kv[0]);
        ApiResult result = plugin.doCustomService(kv[1].isEmpty() ? null : json(kv[1]));
        JSONObject out = new JSONObject(true);
        out.put("success", result.getSuccess());
        out.put("errorCode", result.getErrorCode());
        out.put("message", result.getMessage());
        out.put("data", Json.data(result.getData()));
        return JSON.toJSONString(out, SerializerFeature.WriteMapNullValue);
    }

    private static String print(String args) {
        StringBuilder sb = new StringBuilder();
        for (DynamicObject row : Store.rows(args.trim())) {
            sb.append(sb.length() == 0 ? "" : "\n").append(show(row));
        }
        return sb.length() == 0 ? "(no rows)" : sb.toString();
    }
}
