// Host stand-in: the metadata of entities and forms, read from metadata/<name>.json on the class path
// (the project's own files) and from files a script or test loads; an entity may name a template
// whose fields, plug-ins, controls and operations it inherits, as the platform's inheritance does
// (its list part too, unless the entity's own says "inherit": false).
package host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.entity.property.VarcharProp;

public final class Meta {
    private static final Map<String, JSONObject> EXTRA = new HashMap<>();
    private static final Map<String, JSONObject> MERGED = new HashMap<>();
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    private Meta() {
    }

    static void clear() {
        EXTRA.clear();
        MERGED.clear();
        TYPES.clear();
    }

    /** Loads a file holding one entity or form, or an array of them. */
    public static void load(Path file) throws IOException {
        Object json = JSON.parse(new String(Files.readAllBytes(file), StandardCharsets.UTF_8), Feature.OrderedField);
        JSONArray all = json instanceof JSONArray ? (JSONArray) json : new JSONArray(java.util.Collections.singletonList(json));
        for (Object o : all) {
            JSONObject def = (JSONObject) o;
            EXTRA.put(def.getString("name"), def);
        }
        MERGED.clear();
        TYPES.clear();
    }

    /** The definition with its template's merged in, or null when none is known. */
    public static JSONObject def(String name) {
        if (name == null) {
            return null;
        }
        if (MERGED.containsKey(name)) {
            return MERGED.get(name);
        }
        JSONObject own = EXTRA.containsKey(name) ? EXTRA.get(name) : resource(name);
        JSONObject merged = own;
        if (own != null && own.getString("template") != null) {
            JSONObject base = def(own.getString("template"));
            merged = base == null ? own : merge(base, own);
        }
        MERGED.put(name, merged);
        return merged;
    }

    private static JSONObject resource(String name) {
        try (InputStream in = Meta.class.getClassLoader().getResourceAsStream("metadata/" + name + ".json")) {
            if (in == null) {
                return null;
            }
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject merge(JSONObject base, JSONObject own) {
        JSONObject m = new JSONObject(true);
        m.putAll(base);
        m.putAll(own);
        for (String key : new String[] {"fields", "controls", "operations"}) {
            m.put(key, mergeMaps(base.getJSONObject(key), own.getJSONObject(key)));
        }
        m.put("plugins", mergeLists(base.getJSONArray("plugins"), own.getJSONArray("plugins")));
        JSONObject list = new JSONObject(true);
        JSONObject ol = own.getJSONObject("list");
        JSONObject bl = ol != null && Boolean.FALSE.equals(ol.getBoolean("inherit")) ? null : base.getJSONObject("list");
        if (bl != null) {
            list.putAll(bl);
        }
        if (ol != null) {
            list.putAll(ol);
        }
        list.put("plugins", mergeLists(bl == null ? null : bl.getJSONArray("plugins"), ol == null ? null : ol.getJSONArray("plugins")));
        list.put("controls", mergeMaps(bl == null ? null : bl.getJSONObject("controls"), ol == null ? null : ol.getJSONObject("controls")));
        m.put("list", list);
        m.put("kind", own.getString("kind") != null ? own.getString("kind") : base.getString("kind"));
        m.remove("template");
        m.put("templateName", own.getString("template"));
        return m;
    }

    private static JSONObject mergeMaps(JSONObject a, JSONObject b) {
        JSONObject m = new JSONObject(true);
        if (a != null) {
            m.putAll(a);
        }
        if (b != null) {
            m.putAll(b);
        }
        return m;
    }

    private static JSONArray mergeLists(JSONArray a, JSONArray b) {
        JSONArray m = new JSONArray();
        if (a != null) {
            m.addAll(a);
        }
        if (b != null) {
            b.stream().filter(x -> !m.contains(x)).forEach(m::add);
        }
        return m;
    }

    /** The entity type; an entity no file describes gets an open type. */
    public static MainEntityType type(String name) {
        MainEntityType t = TYPES.get(name);
        if (t != null) {
            return t;
        }
        JSONObject def = def(name);
        if (def == null || def.getJSONObject("fields") == null && def.getString("billFormId") != null) {
            t = def == null ? new OpenType(name) : type(def.getString("billFormId"));
            TYPES.put(name, t);
            return t;
        }
        String kind = def.getString("kind") == null ? "entity" : def.getString("kind");
        String alias = def.getString("alias");
        String route = def.getString("dbRoute") == null ? "basedata" : def.getString("dbRoute");
        String caption = def.getString("caption") == null ? name : def.getString("caption");
        String app = def.getString("appId");
        if ("basedata".equals(kind)) {
            t = new BasedataEntityType(name, alias, route, caption, app);
        } else if ("bill".equals(kind)) {
            t = new BillEntityType(name, alias, route, caption, app);
        } else {
            t = new MainEntityType(name, alias, route, caption, app);
        }
        TYPES.put(name, t);
        fill(t, def.getJSONObject("fields"), route);
        Tables.create(t);
        if ("basedata".equals(kind)) {
            Assignments.table(alias);
        }
        return t;
    }

    private static void fill(DynamicObjectType t, JSONObject fields, String route) {
        if (t.getProperty("id") == null && (fields == null || !fields.containsKey("id"))) {
            t.registerProperty(new LongProp("id", "fid", "id", 0L));
        }
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> f : fields.entrySet()) {
            t.registerProperty(property(f.getKey(), f.getValue(), route));
        }
    }

    private static DynamicProperty property(String name, Object spec, String route) {
        JSONObject s;
        if (spec instanceof JSONObject) {
            s = (JSONObject) spec;
        } else {
            s = new JSONObject();
            String[] parts = String.valueOf(spec).split(":", 2);
            s.put("type", parts[0]);
            if (parts.length > 1) {
                s.put("ref", parts[1]);
            }
        }
        String type = s.getString("type") == null ? "text" : s.getString("type");
        // a reference's column is its name with "id" behind
        String alias = s.containsKey("alias") ? s.getString("alias")
                : "f" + name + (type.matches("basedata|org|group|parent") ? "id" : "");
        String caption = s.getString("caption") == null ? name : s.getString("caption");
        Object dflt = s.get("default");
        String ref = s.getString("ref");
        switch (type) {
            case "long":
                return new LongProp(name, alias, caption, dflt == null ? 0L : Long.valueOf(dflt.toString()));
            case "bigint":
                return new BigIntProp(name, alias, caption, dflt == null ? 0L : Long.valueOf(dflt.toString()));
            case "int":
                return new IntegerProp(name, alias, caption, dflt == null ? 0 : Integer.valueOf(dflt.toString()));
            case "time":
                return new TimeProp(name, alias, caption, dflt == null ? 0 : Integer.valueOf(dflt.toString()));
            case "decimal":
                return new DecimalProp(name, alias, caption, dflt == null ? null : new java.math.BigDecimal(dflt.toString()));
            case "boolean":
                return new BooleanProp(name, alias, caption, dflt == null ? Boolean.FALSE : Boolean.valueOf(dflt.toString()));
            case "date":
                return new DateTimeProp(name, alias, caption, null);
            case "varchar":
                return new VarcharProp(name, alias, caption, dflt);
            case "mulilang":
                return new MuliLangTextProp(name, alias, caption, dflt);
            case "combo":
                List<ValueMapItem> items = new ArrayList<>();
                JSONObject defs = s.getJSONObject("items");
                if (defs == null && ref != null) {
                    defs = new JSONObject(true);
                    for (String v : ref.split(",")) {
                        defs.put(v, v);
                    }
                }
                if (defs != null) {
                    for (Map.Entry<String, Object> i : defs.entrySet()) {
                        items.add(new ValueMapItem(i.getKey(), new LocaleString(String.valueOf(i.getValue())), true));
                    }
                }
                return new ComboProp(name, alias, caption, dflt, items);
            case "basedata":
                return new BasedataProp(name, alias, caption, ref, s.getString("orgProp"));
            case "org":
                return new OrgProp(name, alias, caption, ref == null ? "bos_org" : ref, s.getString("orgFunc"));
            case "group":
                return new GroupProp(name, alias, caption, ref);
            case "parent":
                return new ParentBasedataProp(name, alias, caption, ref);
            case "entry":
            case "subentry":
                boolean sub = "subentry".equals(type);
                String entryAlias = s.getString("alias");
                EntryType item = sub ? new SubEntryType(name, entryAlias, route, caption) : new EntryType(name, entryAlias, route, caption);
                fill(item, s.getJSONObject("fields"), route);
                return sub ? new SubEntryProp(name, entryAlias, caption, item) : new EntryProp(name, entryAlias, caption, item);
            default:
                return new TextProp(name, alias, caption, dflt);
        }
    }

    /** The operations of an entity by key, each with its key, type, name, parameter, plug-ins and validators. */
    public static Map<String, JSONObject> operations(String entity) {
        Map<String, JSONObject> ops = new LinkedHashMap<>();
        JSONObject def = def(entity);
        JSONObject defs = def == null ? null : def.getJSONObject("operations");
        if (defs != null) {
            for (String key : defs.keySet()) {
                JSONObject op = new JSONObject(true);
                op.put("key", key);
                op.put("type", key);
                op.putAll(defs.getJSONObject(key));
                ops.put(key, op);
            }
        }
        return ops;
    }

    /** Class names listed under the key of a definition (or of its list part). */
    public static List<String> names(JSONObject def, String key) {
        List<String> names = new ArrayList<>();
        JSONArray a = def == null ? null : def.getJSONArray(key);
        if (a != null) {
            a.forEach(x -> names.add(String.valueOf(x)));
        }
        return names;
    }
}
