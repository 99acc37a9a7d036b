// Host stand-in: DataEntityState, whether a row came from the store and which properties changed since.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityState {
    private final DynamicObject owner;
    private boolean fromDatabase;
    private final Set<String> dirty = new LinkedHashSet<>();

    DataEntityState(DynamicObject owner) {
        this.owner = owner;
    }

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
        if (fromDatabase) {
            dirty.clear();
        }
    }

    public boolean getDataEntityDirty() {
        return !dirty.isEmpty();
    }

    public List<IDataEntityProperty> GetDirtyProperties() {
        List<IDataEntityProperty> list = new ArrayList<>();
        for (String name : dirty) {
            IDataEntityProperty p = owner.getDynamicObjectType().getProperty(name);
            if (p != null) {
                list.add(p);
            }
        }
        return list;
    }

    void markDirty(String name) {
        dirty.add(name);
    }
}
