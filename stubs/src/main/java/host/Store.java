// Host stand-in: the host's data store, one in-memory map of rows per entity. Rows are kept flat
// (a reference holds the referenced row's id, an entry its rows) and handed out as copies; an entity
// whose metadata names a table keeps them in that table too (host.Tables).
package host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DataStorage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

public final class Store {
    private static final Map<String, Map<Object, DynamicObject>> DATA = new HashMap<>();
    private static final AtomicLong IDS = new AtomicLong(1_000_000L);

    private Store() {
    }

    static void clear() {
        DATA.clear();
        IDS.set(1_000_000L);
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    /** The same id whether it came as a Long, an Integer or a numeric String. */
    public static Object key(Object id) {
        if (id instanceof DynamicObject) {
            id = ((DynamicObject) id).getPkValue();
        }
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        if (id instanceof String && ((String) id).matches("-?\\d{1,18}")) {
            return Long.parseLong((String) id);
        }
        return id;
    }

    static Map<Object, DynamicObject> table(String entity) {
        return DATA.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /** Names of the entities that hold rows. */
    public static Collection<String> entities() {
        return DATA.keySet();
    }

    /** Writes a row (and its entry rows): new rows and new entry rows get generated ids first. */
    public static void put(String entity, DynamicObject row) {
        Object pk = row.getPkValue();
        if (pk == null || Long.valueOf(0L).equals(key(pk)) || "".equals(pk)) {
            row.set("id", newId());
        }
        assignEntryIds(row);
        DynamicObject flat = copy(row, true);
        table(entity).put(key(row.getPkValue()), flat);
        Tables.write(Meta.type(entity), flat);
        storage(row).setFromDatabase(true);
    }

    private static void assignEntryIds(DynamicObject row) {
        for (Map.Entry<String, Object> e : storage(row).values().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                for (DynamicObject item : (DynamicObjectCollection) e.getValue()) {
                    Object pk = item.getPkValue();
                    if (pk == null || Long.valueOf(0L).equals(key(pk))) {
                        storage(item).values().put("id", newId());
                    }
                    assignEntryIds(item);
                }
            }
        }
    }

    public static boolean remove(String entity, Object id) {
        DynamicObject removed = table(entity).remove(key(id));
        if (removed != null) {
            Tables.delete(Meta.type(entity), removed.getPkValue());
        }
        return removed != null;
    }

    /** A copy of the stored row, or null. */
    public static DynamicObject get(String entity, Object id) {
        DynamicObject row = id == null ? null : table(entity).get(key(id));
        return row == null ? null : loaded(row);
    }

    /** Copies of every stored row of the entity, in insertion order. */
    public static List<DynamicObject> rows(String entity) {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject row : table(entity).values()) {
            list.add(loaded(row));
        }
        return list;
    }

    /** The referenced row; a reference to a row the store does not hold keeps just its id. */
    public static DynamicObject loadRef(String entity, Object id) {
        DynamicObject row = get(entity, id);
        if (row == null) {
            row = new DynamicObject(EntityMetadataCache.getDataEntityType(entity), key(id));
            storage(row).setFromDatabase(true);
        }
        return row;
    }

    /** A new row of the entity with its fields' default values. */
    public static DynamicObject newObject(String entity) {
        DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        initNew(row);
        return row;
    }

    public static void initNew(DynamicObject row) {
        for (IDataEntityProperty p : row.getDynamicObjectType().getProperties()) {
            if (p instanceof DynamicProperty && ((DynamicProperty) p).getDefaultValue() != null) {
                storage(row).values().put(p.getName(), ((DynamicProperty) p).getDefaultValue());
            }
        }
    }

    private static DynamicObject loaded(DynamicObject stored) {
        DynamicObject row = copy(stored, false);
        markLoaded(row);
        return row;
    }

    private static void markLoaded(DynamicObject row) {
        storage(row).setFromDatabase(true);
        for (Object v : storage(row).values().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject item : (DynamicObjectCollection) v) {
                    markLoaded(item);
                }
            }
        }
    }

    /** A deep copy; with flatten, referenced rows become their ids. */
    public static DynamicObject copy(DynamicObject source, boolean flatten) {
        DynamicObject row = new DynamicObject(source.getDynamicObjectType());
        Map<String, Object> target = storage(row).values();
        for (Map.Entry<String, Object> e : storage(source).values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection from = (DynamicObjectCollection) v;
                DynamicObjectType itemType = from.getDynamicObjectType();
                IDataEntityProperty p = source.getDynamicObjectType().getProperty(e.getKey());
                if (p instanceof DynamicCollectionProperty) {
                    itemType = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
                }
                DynamicObjectCollection to = new DynamicObjectCollection(itemType, row);
                for (DynamicObject item : from) {
                    DynamicObject c = copy(item, flatten);
                    storage(c).setParent(row);
                    to.add(c);
                }
                target.put(e.getKey(), to);
            } else if (flatten && v instanceof DynamicObject) {
                target.put(e.getKey(), key(((DynamicObject) v).getPkValue()));
            } else {
                target.put(e.getKey(), v);
            }
        }
        return row;
    }

    public static DataStorage storage(DynamicObject row) {
        return (DataStorage) row.getDataStorage();
    }
}
