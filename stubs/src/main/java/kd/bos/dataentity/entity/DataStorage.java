// Host stand-in: the value map behind a DynamicObject, which the host's store and runner read and fill.
package kd.bos.dataentity.entity;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DataStorage implements IDataStorage {
    private final DynamicObject owner;
    private final Map<String, Object> values;
    private final DataEntityState state;

    DataStorage(DynamicObject owner, Map<String, Object> values, DataEntityState state) {
        this.owner = owner;
        this.values = values;
        this.state = state;
    }

    @Override
    public void setLocalValue(IDataEntityProperty property, Object value) {
        values.put(property.getName(), value);
    }

    /** The raw values: plain values, rows or ids of referenced rows, entry collections. */
    public Map<String, Object> values() {
        return values;
    }

    public void setFromDatabase(boolean fromDatabase) {
        state.setFromDatabase(fromDatabase);
    }

    public void setParent(DynamicObject parent) {
        owner.parent = parent;
    }

    Object resolve(String name) {
        Object v = values.get(name);
        if (v == null || v instanceof DynamicObject) {
            return v;
        }
        DynamicProperty p = owner.getDynamicObjectType().getProperty(name);
        if (p instanceof DynamicComplexProperty) {
            Object id = v instanceof Map ? ((Map<?, ?>) v).get("id") : v;
            // a reference stored as 0 or "" is no reference
            if (id == null || id instanceof Number && ((Number) id).longValue() == 0 || id.toString().trim().isEmpty()) {
                return null;
            }
            DynamicObject ref = host.Store.loadRef(((DynamicComplexProperty) p).getComplexTypeName(), id);
            values.put(name, ref);
            return ref;
        }
        return v;
    }

    void declare(String name, Object value) {
        if (owner.getDynamicObjectType() instanceof host.OpenType) {
            ((host.OpenType) owner.getDynamicObjectType()).declare(name, value);
        }
    }

    @Override
    public String toString() {
        return host.Json.row(owner).toString();
    }
}
