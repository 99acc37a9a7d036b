// Host stand-in: turns store rows into JSON for printing and JSON input into rows of an entity.
package host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.ComboProp;

public final class Json {
    private static final String DATE = "yyyy-MM-dd HH:mm:ss";

    private Json() {
    }

    /** The row as JSON: references as ids, entries as arrays, dates as text. */
    public static JSONObject row(DynamicObject row) {
        JSONObject json = new JSONObject(true);
        for (Map.Entry<String, Object> e : Store.storage(row).values().entrySet()) {
            json.put(e.getKey(), value(e.getValue()));
        }
        return json;
    }

    /** A value for printing: rows (alone or in an array or list) in full, references in them as ids. */
    public static Object data(Object v) {
        if (v instanceof DynamicObject) {
            return row((DynamicObject) v);
        }
        if (v instanceof DynamicObject[] || v instanceof Collection && !(v instanceof DynamicObjectCollection)) {
            JSONArray items = new JSONArray();
            for (Object o : v instanceof Collection ? ((Collection<?>) v).toArray() : (Object[]) v) {
                items.add(data(o));
            }
            return items;
        }
        return value(v);
    }

    public static Object value(Object v) {
        if (v instanceof DynamicObject) {
            return Store.key(((DynamicObject) v).getPkValue());
        }
        if (v instanceof DynamicObjectCollection) {
            JSONArray rows = new JSONArray();
            for (DynamicObject item : (DynamicObjectCollection) v) {
                rows.add(row(item));
            }
            return rows;
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat(DATE).format((Date) v);
        }
        if (v instanceof Object[] || v instanceof Collection) {
            JSONArray items = new JSONArray();
            for (Object o : v instanceof Object[] ? java.util.Arrays.asList((Object[]) v) : (Collection<?>) v) {
                items.add(value(o));
            }
            return items;
        }
        if (v instanceof Map) {
            JSONObject map = new JSONObject(true);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                map.put(String.valueOf(e.getKey()), value(e.getValue()));
            }
            return map;
        }
        return v;
    }

    /** A JSON value as plain Java: whole numbers become Long, objects maps, arrays lists. */
    public static Object plain(Object v) {
        if (v instanceof Integer) {
            return ((Integer) v).longValue();
        }
        if (v instanceof java.math.BigInteger) {
            return ((java.math.BigInteger) v).longValue();
        }
        if (v instanceof JSONObject) {
            Map<String, Object> m = new java.util.LinkedHashMap<>();
            ((JSONObject) v).forEach((k, x) -> m.put(k, plain(x)));
            return m;
        }
        if (v instanceof JSONArray) {
            java.util.List<Object> l = new java.util.ArrayList<>();
            ((JSONArray) v).forEach(x -> l.add(plain(x)));
            return l;
        }
        return v;
    }

    /** A row of the entity from JSON: values take the types of the entity's fields. */
    public static DynamicObject toRow(DynamicObjectType type, JSONObject json) {
        DynamicObject row = new DynamicObject(type);
        Store.initNew(row);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            DynamicProperty p = type.getProperty(e.getKey());
            Object v = e.getValue();
            if (v instanceof JSONArray && (p instanceof DynamicCollectionProperty || p == null)) {
                DynamicObjectType itemType = p == null ? new kd.bos.entity.EntryType(e.getKey(), null, null, e.getKey())
                        : ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
                DynamicObjectCollection rows = new DynamicObjectCollection(itemType, row);
                for (Object item : (JSONArray) v) {
                    rows.add(toRow(itemType, (JSONObject) item));
                }
                row.set(e.getKey(), rows);
            } else {
                row.set(e.getKey(), typed(p, v));
            }
        }
        return row;
    }

    /** A value in the type of the field it is set on. */
    public static Object typed(DynamicProperty p, Object v) {
        if (v == null) {
            return null;
        }
        if (p instanceof TextProp || p instanceof ComboProp) {
            return v.toString();
        }
        if (p instanceof BooleanProp) {
            return Filters.bool(v);
        }
        if (p instanceof DecimalProp) {
            return new BigDecimal(v.toString());
        }
        if (p instanceof IntegerProp || p instanceof TimeProp) {
            return Integer.valueOf(v.toString());
        }
        if (p instanceof DateTimeProp && v instanceof String) {
            try {
                return new SimpleDateFormat(((String) v).length() > 10 ? DATE : "yyyy-MM-dd").parse((String) v);
            } catch (ParseException ex) {
                return v;
            }
        }
        if (v instanceof Integer || p instanceof LongProp && v instanceof String && ((String) v).matches("-?\\d+")) {
            return Long.valueOf(v.toString());
        }
        if (v instanceof JSONObject) {
            return ((JSONObject) v).get("id") instanceof Integer ? ((JSONObject) v).getLong("id") : ((JSONObject) v).get("id");
        }
        return v;
    }
}
