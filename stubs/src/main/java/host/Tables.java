// Host stand-in: the tables of the entities whose metadata names one (the entity's alias; an entry's
// alias names the entry's table, keyed by FENTRYID with its row's FID). The store writes and deletes
// their rows there, one column a field (the field's alias), and SQL that changes such a table is seen
// by the store's later loads, so the plug-ins' SQL and the store read one copy of the data.
package host;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TimeProp;

public final class Tables {
    private static final String ENTRY_KEY = "FENTRYID";
    private static final String PARENT_KEY = "FID";

    private Tables() {
    }

    /** Makes the tables of an entity type that names one, or adds the columns they lack. */
    static void create(DynamicObjectType type) {
        if (!named(type)) {
            return;
        }
        make(type.getAlias(), key(type), null, type);
        for (DynamicCollectionProperty entry : entries(type)) {
            make(entry.getDynamicCollectionItemPropertyType().getAlias(), ENTRY_KEY, PARENT_KEY,
                    entry.getDynamicCollectionItemPropertyType());
        }
    }

    private static void make(String table, String key, String parent, DynamicObjectType type) {
        Db.run("CREATE TABLE IF NOT EXISTS " + table + " (" + key + " " + sqlType(type.getProperty("id")) + " PRIMARY KEY)");
        if (parent != null) {
            Db.run("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + parent + " BIGINT");
        }
        for (Map.Entry<String, DynamicProperty> c : columns(type, key).entrySet()) {
            Db.run("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + c.getKey() + " " + sqlType(c.getValue()));
        }
    }

    /** Writes a stored (flat) row and its entry rows into the entity's tables. */
    static void write(DynamicObjectType type, DynamicObject row) {
        if (!named(type)) {
            return;
        }
        Object id = row.getPkValue();
        merge(type.getAlias(), key(type), id, null, null, type, row);
        for (DynamicCollectionProperty entry : entries(type)) {
            DynamicObjectType itemType = entry.getDynamicCollectionItemPropertyType();
            // The parent's entry rows are deleted before the current ones are merged, so entry
            // rows removed from the stored row also leave the table.
            Db.run("DELETE FROM " + itemType.getAlias() + " WHERE " + PARENT_KEY + " = ?", id);
            Object items = Store.storage(row).values().get(entry.getName());
            if (items instanceof DynamicObjectCollection) {
                for (DynamicObject item : (DynamicObjectCollection) items) {
                    merge(itemType.getAlias(), ENTRY_KEY, item.getPkValue(), PARENT_KEY, id, itemType, item);
                }
            }
        }
    }

    private static void merge(String table, String key, Object id, String parent, Object parentId, DynamicObjectType type,
            DynamicObject row) {
        StringBuilder names = new StringBuilder(key);
        List<Object> values = new ArrayList<>();
        values.add(id);
        if (parent != null) {
            names.append(", ").append(parent);
            values.add(parentId);
        }
        for (Map.Entry<String, DynamicProperty> c : columns(type, key).entrySet()) {
            names.append(", ").append(c.getKey());
            values.add(image(c.getValue(), Store.storage(row).values().get(c.getValue().getName())));
        }
        Db.run("MERGE INTO " + table + " (" + names + ") KEY (" + key + ") VALUES (" + Assignments.marks(values.size()) + ")",
                values.toArray());
    }

    /** Deletes the row and its entry rows from the entity's tables. */
    static void delete(DynamicObjectType type, Object id) {
        if (!named(type)) {
            return;
        }
        Db.run("DELETE FROM " + type.getAlias() + " WHERE " + key(type) + " = ?", id);
        for (DynamicCollectionProperty entry : entries(type)) {
            Db.run("DELETE FROM " + entry.getDynamicCollectionItemPropertyType().getAlias() + " WHERE " + PARENT_KEY + " = ?", id);
        }
    }

    /**
     * After SQL that changed data: the stored rows of each entity whose table (or entry table) the
     * statement names take their columns' values from the table; a row its table no longer holds
     * leaves the store.
     */
    public static void refresh(String sql) {
        for (String entity : new ArrayList<>(Store.entities())) {
            DynamicObjectType type = Meta.type(entity);
            if (!named(type) || !names(sql, type)) {
                continue;
            }
            Iterator<DynamicObject> rows = Store.table(entity).values().iterator();
            while (rows.hasNext()) {
                DynamicObject row = rows.next();
                Map<String, Object> values = select(type.getAlias(), key(type), row.getPkValue());
                if (values == null) {
                    // Store.table hands back the live map, so this removal drops the row from the
                    // store itself.
                    rows.remove();
                    continue;
                }
                apply(type, key(type), values, row);
                for (DynamicCollectionProperty entry : entries(type)) {
                    Object items = Store.storage(row).values().get(entry.getName());
                    DynamicObjectType itemType = entry.getDynamicCollectionItemPropertyType();
                    for (Object item : items instanceof DynamicObjectCollection ? (DynamicObjectCollection) items
                            : new ArrayList<>()) {
                        Map<String, Object> itemValues = select(itemType.getAlias(), ENTRY_KEY, ((DynamicObject) item).getPkValue());
                        if (itemValues != null) {
                            apply(itemType, ENTRY_KEY, itemValues, (DynamicObject) item);
                        }
                    }
                }
            }
        }
    }

    private static boolean names(String sql, DynamicObjectType type) {
        List<String> tables = new ArrayList<>();
        tables.add(type.getAlias());
        entries(type).forEach(e -> tables.add(e.getDynamicCollectionItemPropertyType().getAlias()));
        for (String table : tables) {
            if (Pattern.compile("\\b" + Pattern.quote(table) + "\\b", Pattern.CASE_INSENSITIVE).matcher(sql).find()) {
                return true;
            }
        }
        return false;
    }

    private static Map<String, Object> select(String table, String key, Object id) {
        List<?> rows = (List<?>) Db.run("SELECT * FROM " + table + " WHERE " + key + " = ?", id);
        @SuppressWarnings("unchecked")
        Map<String, Object> row = rows.isEmpty() ? null : (Map<String, Object>) rows.get(0);
        return row;
    }

    /** Sets each field whose column holds another value than the row's. */
    private static void apply(DynamicObjectType type, String key, Map<String, Object> columns, DynamicObject row) {
        Map<String, Object> values = Store.storage(row).values();
        for (Map.Entry<String, DynamicProperty> c : columns(type, key).entrySet()) {
            DynamicProperty p = c.getValue();
            Object column = columns.get(c.getKey().toLowerCase());
            if (!same(image(p, values.get(p.getName())), column)) {
                values.put(p.getName(), value(p, column));
            }
        }
    }

    private static boolean same(Object a, Object b) {
        // text() strips trailing zeros from BigDecimal, so a DECIMAL column holding 5.0000000000
        // counts as the same as a field holding 5 and is not rewritten.
        return a == null ? b == null : b != null && text(a).equals(text(b));
    }

    private static String text(Object v) {
        return v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : String.valueOf(v);
    }

    private static boolean named(DynamicObjectType type) {
        return type != null && type.getAlias() != null && !type.getAlias().trim().isEmpty();
    }

    /** The key column: the alias of the id field. */
    private static String key(DynamicObjectType type) {
        IDataEntityProperty id = type.getProperty("id");
        // An id field without an alias falls back to FID, the same name entry tables use for their
        // parent key.
        return id == null || id.getAlias() == null || id.getAlias().isEmpty() ? PARENT_KEY : id.getAlias();
    }

    private static List<DynamicCollectionProperty> entries(DynamicObjectType type) {
        List<DynamicCollectionProperty> entries = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty && named(((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType())) {
                entries.add((DynamicCollectionProperty) p);
            }
        }
        return entries;
    }

    /** The fields kept in columns, by column name: each field but the key and entries that has an alias. */
    private static Map<String, DynamicProperty> columns(DynamicObjectType type, String key) {
        Map<String, DynamicProperty> columns = new LinkedHashMap<>();
        for (IDataEntityProperty p : type.getProperties()) {
            String alias = p.getAlias();
            if (p instanceof DynamicProperty && !(p instanceof DynamicCollectionProperty) && !"id".equals(p.getName())
                    && alias != null && !alias.isEmpty() && !alias.equalsIgnoreCase(key) && !alias.equalsIgnoreCase(PARENT_KEY)) {
                columns.putIfAbsent(alias.toUpperCase(), (DynamicProperty) p);
            }
        }
        return columns;
    }

    private static boolean numeric(DynamicProperty p) {
        return p instanceof LongProp || p instanceof BigIntProp || p instanceof IntegerProp || p instanceof TimeProp
                || p instanceof DecimalProp || p instanceof BasedataProp && longKeys(((BasedataProp) p).getBaseEntityId());
    }

    /** Whether the referenced entity has long ids: its metadata declares no other id. */
    private static boolean longKeys(String entity) {
        JSONObject def = Meta.def(entity);
        JSONObject fields = def == null ? null : def.getJSONObject("fields");
        // No metadata gives false, so references to an unknown entity become VARCHAR columns;
        // metadata whose fields omit "id" gives true, and a declared id counts only if it reads
        // long or bigint.
        if (def == null || fields != null && fields.containsKey("id")) {
            return fields != null && String.valueOf(fields.get("id")).matches("long|bigint|\\{.*\"(long|bigint)\".*}");
        }
        return true;
    }

    private static String sqlType(IDataEntityProperty p) {
        if (p instanceof IntegerProp || p instanceof TimeProp) {
            return "INT";
        } else if (p instanceof DecimalProp) {
            return "DECIMAL(38, 10)";
        } else if (p instanceof BooleanProp) {
            return "CHAR(1)";
        } else if (p instanceof DateTimeProp) {
            return "TIMESTAMP";
        }
        return p instanceof DynamicProperty && numeric((DynamicProperty) p) ? "BIGINT" : "VARCHAR";
    }

    /** A field's value as its column holds it. */
    private static Object image(DynamicProperty p, Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null) {
            return null;
        } else if (p instanceof BooleanProp) {
            return Filters.bool(v) ? "1" : "0";
        } else if (p instanceof DateTimeProp) {
            // A value that is not a Date is written as NULL.
            return v instanceof Date ? new Timestamp(((Date) v).getTime()) : null;
        } else if (numeric(p)) {
            // For numeric columns a string is kept only if it matches a plain decimal, so " 42 "
            // becomes 42 while "abc" or "1e3" becomes NULL.
            return v instanceof Number ? v : String.valueOf(v).trim().matches("-?\\d+(\\.\\d+)?") ? new BigDecimal(String.valueOf(v).trim()) : null;
        }
        return v instanceof LocaleString ? ((LocaleString) v).getLocaleValue() : String.valueOf(v);
    }

    /** A column's value as the store keeps the field. */
    private static Object value(DynamicProperty p, Object column) {
        if (column == null) {
            return null;
        } else if (p instanceof BooleanProp) {
            return Filters.bool(column);
        } else if (p instanceof LongProp || p instanceof BigIntProp) {
            return ((Number) column).longValue();
        } else if (p instanceof IntegerProp || p instanceof TimeProp) {
            return ((Number) column).intValue();
        } else if (p instanceof DecimalProp || p instanceof DateTimeProp) {
            return column;
        } else if (p instanceof BasedataProp) {
            return Store.key(column);
        }
        return String.valueOf(column);
    }
}
