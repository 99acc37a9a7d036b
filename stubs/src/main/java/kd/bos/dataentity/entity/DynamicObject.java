// Host stand-in: DynamicObject, a map-backed row of an entity type; dotted names walk references, a
// reference property holds the referenced row (looked up in the store when it was set by id).
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState(this);
    private final DataStorage storage = new DataStorage(this, values, state);
    DynamicObject parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type == null ? new DynamicObjectType("") : type;
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        if (pk != null) {
            values.put(pkName(), pk);
        }
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public IDataStorage getDataStorage() {
        return storage;
    }

    public Object getParent() {
        return parent;
    }

    @Override
    public Object getPkValue() {
        return values.get(pkName());
    }

    private String pkName() {
        return type.getPrimaryKey() == null ? "id" : type.getPrimaryKey().getName();
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.getProperty(name) != null;
    }

    public Object get(int index) {
        IDataEntityProperty p = type.getProperties().get(index);
        return get(p.getName());
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return storage.resolve(name);
        }
        DynamicProperty p = type.getProperty(name);
        if (p instanceof DynamicCollectionProperty) {
            return getDynamicObjectCollection(name);
        }
        if (p != null) {
            return storage.resolve(p.getName());
        }
        if (name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) instanceof DynamicComplexProperty) {
            Object ref = values.get(name.substring(0, name.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            if (head instanceof DynamicObjectCollection && !((DynamicObjectCollection) head).isEmpty()) {
                return ((DynamicObjectCollection) head).get(0).get(rest);
            }
        }
        // A name that matches no value, property or reference path gives null in this stub, while
        // the platform's DynamicObject throws for a property its type does not have.
        return null;
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        if (p == null && name.endsWith("_id")
                && type.getProperty(name.substring(0, name.length() - 3)) instanceof DynamicComplexProperty) {
            name = name.substring(0, name.length() - 3);
        } else if (p != null) {
            name = p.getName();
        } else {
            storage.declare(name, value);
        }
        if (value instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) value).setParent(this);
        }
        values.put(name, value);
        state.markDirty(name);
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return String.valueOf(v);
    }

    public OrmLocaleValue getLocaleString(String name) {
        Object v = get(name);
        OrmLocaleValue s = new OrmLocaleValue();
        if (v instanceof LocaleString) {
            s.putAll((LocaleString) v);
        } else if (v != null) {
            s.setLocaleValue(String.valueOf(v));
        }
        return s;
    }

    public long getLong(String name) {
        Number n = number(get(name));
        return n == null ? 0L : n.longValue();
    }

    public int getInt(String name) {
        Number n = number(get(name));
        return n == null ? 0 : n.intValue();
    }

    public boolean getBoolean(String name) {
        return toBoolean(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicProperty p = type.getProperty(name);
        DynamicObjectType itemType = p instanceof DynamicCollectionProperty
                ? ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType() : new DynamicObjectType(name);
        DynamicObjectCollection rows = new DynamicObjectCollection(itemType, this);
        values.put(p == null ? name : p.getName(), rows);
        return rows;
    }

    static Number number(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Number) {
            return (Number) v;
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1 : 0;
        }
        if (v instanceof DynamicObject) {
            return number(((DynamicObject) v).getPkValue());
        }
        String s = String.valueOf(v).trim();
        if (s.isEmpty()) {
            return null;
        }
        return s.contains(".") ? (Number) new BigDecimal(s) : (Number) Long.valueOf(s);
    }

    static boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    @Override
    public String toString() {
        return storage.toString();
    }
}
