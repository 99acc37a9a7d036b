// Host stand-in: DynamicObjectCollection, the rows of an entry (or of a query result).
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private DynamicObjectType itemType;
    private Object parent;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType itemType, Object parent) {
        this.itemType = itemType;
        this.parent = parent;
    }

    public DynamicObjectCollection(DynamicObjectType itemType, Object parent, Collection<DynamicObject> rows) {
        this(itemType, parent);
        addAll(rows);
    }

    public DynamicObjectType getDynamicObjectType() {
        return itemType;
    }

    public Object getParent() {
        return parent;
    }

    void setParent(Object parent) {
        this.parent = parent;
        for (DynamicObject row : this) {
            if (parent instanceof DynamicObject) {
                row.parent = (DynamicObject) parent;
            }
        }
    }

    @Override
    public boolean add(DynamicObject row) {
        if (itemType == null && row != null) {
            itemType = row.getDynamicObjectType();
        }
        if (row != null && parent instanceof DynamicObject) {
            row.parent = (DynamicObject) parent;
        }
        return super.add(row);
    }

    @Override
    public boolean addAll(Collection<? extends DynamicObject> rows) {
        for (DynamicObject row : rows) {
            add(row);
        }
        return !rows.isEmpty();
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(itemType);
        host.Store.initNew(row);
        add(row);
        return row;
    }
}
