// Host stand-in: queries on the store: rows matching filters, and the selected fields of those rows
// (a field "a.b" walks the reference a, "x as y" or "x y" names the column y; a field of an entry
// gives one row per entry row), ordered, cut to a count and made distinct as asked. An entity whose
// metadata names "rowsof" is queried on that entity's rows (a second entity over the same table).
package host;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.orm.query.QFilter;

public final class Query {
    private Query() {
    }

    /** Copies of the entity's stored rows that pass every filter. */
    public static List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        JSONObject def = Meta.def(entity);
        String source = def == null || def.getString("rowsof") == null ? entity : def.getString("rowsof");
        for (DynamicObject row : Store.rows(source)) {
            if (Filters.test(filters, row)) {
                found.add(row);
            }
        }
        return found;
    }

    /** The selected fields of the matching rows, by column name. */
    public static List<Map<String, Object>> select(String entity, String fields, QFilter[] filters, String orderBy,
            int top, boolean distinct) {
        List<String[]> columns = columns(entity, fields);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject row : find(entity, filters)) {
            String entry = entryOf(row, columns);
            if (entry == null) {
                rows.add(pick(row, null, null, columns));
            } else {
                DynamicObjectCollection items = row.getDynamicObjectCollection(entry);
                // An entry with no rows still yields one result row, whose entry columns are null.
                if (items.isEmpty()) {
                    rows.add(pick(row, entry, null, columns));
                }
                for (DynamicObject item : items) {
                    rows.add(pick(row, entry, item, columns));
                }
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            rows.sort(order(orderBy));
        }
        if (distinct) {
            // Order matters: rows are sorted, then made distinct (keeping first occurrences), then
            // cut, so top counts distinct rows; a negative top means no limit.
            rows = new ArrayList<>(new LinkedHashSet<>(rows));
        }
        if (top >= 0 && rows.size() > top) {
            rows = new ArrayList<>(rows.subList(0, top));
        }
        return rows;
    }

    /** Query rows as DynamicObjects whose properties are the selected columns. */
    public static DynamicObjectCollection collection(String entity, List<Map<String, Object>> rows, String fields) {
        DynamicObjectType type = new DynamicObjectType(entity);
        for (String[] c : columns(entity, fields)) {
            type.registerProperty("id".equals(c[1]) ? new LongProp(c[1], null, c[1], null) : new TextProp(c[1], null, c[1], null));
        }
        DynamicObjectCollection out = new DynamicObjectCollection(type, null);
        for (Map<String, Object> r : rows) {
            DynamicObject o = new DynamicObject(type);
            Store.storage(o).values().putAll(r);
            Store.storage(o).setFromDatabase(true);
            out.add(o);
        }
        return out;
    }

    static List<String[]> columns(String entity, String fields) {
        List<String[]> columns = new ArrayList<>();
        if (fields == null || fields.trim().isEmpty() || "*".equals(fields.trim())) {
            for (kd.bos.dataentity.metadata.IDataEntityProperty p : Meta.type(entity).getProperties()) {
                if (!(p instanceof DynamicCollectionProperty)) {
                    columns.add(new String[] {p.getName(), p.getName()});
                }
            }
            return columns;
        }
        for (String f : fields.split(",")) {
            String s = f.trim();
            if (s.isEmpty()) {
                continue;
            }
            // The separator is " as " in any case or plain whitespace, so "org.number as num" and
            // "org.number num" both give {"org.number", "num"}, and "name" gives {"name", "name"}.
            String[] as = s.split("(?i)\\s+as\\s+|\\s+");
            columns.add(new String[] {as[0].trim(), as.length > 1 ? as[1].trim() : as[0].trim()});
        }
        return columns;
    }

    private static String entryOf(DynamicObject row, List<String[]> columns) {
        for (String[] c : columns) {
            int dot = c[0].indexOf('.');
            // Only the first column whose prefix is a collection property decides which entry is
            // expanded.
            if (dot > 0 && row.getDynamicObjectType().getProperty(c[0].substring(0, dot)) instanceof DynamicCollectionProperty) {
                return c[0].substring(0, dot);
            }
        }
        return null;
    }

    private static Map<String, Object> pick(DynamicObject row, String entry, DynamicObject item, List<String[]> columns) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String[] c : columns) {
            Object v;
            if (entry != null && c[0].startsWith(entry + ".")) {
                v = item == null ? null : item.get(c[0].substring(entry.length() + 1));
            } else {
                v = Filters.read(row, c[0]);
            }
            if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            } else if (v instanceof LocaleString) {
                v = ((LocaleString) v).getLocaleValue();
            }
            out.put(c[1], v);
        }
        return out;
    }

    private static Comparator<Map<String, Object>> order(String orderBy) {
        Comparator<Map<String, Object>> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] w = part.trim().split("\\s+");
            String field = w[0];
            boolean desc = w.length > 1 && "desc".equalsIgnoreCase(w[1]);
            Comparator<Map<String, Object>> c = (a, b) -> Filters.order(a.get(field), b.get(field));
            if (desc) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        return cmp;
    }
}
