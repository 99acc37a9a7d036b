// Host stand-in: BaseModel, the host's form model over one row of the form's entity; a value set
// through it is recorded and, when it changes the field, its property-changed event goes to the
// view's plug-ins.
package kd.bos.mvc.base;

import java.util.Arrays;

import host.Json;
import host.Recorder;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.MuliLangTextProp;

public class BaseModel implements IDataModel {
    /** Told of each value change (the host's view hands it to its plug-ins) and each entry row deleted. */
    public interface ChangeListener {
        void propertyChanged(PropertyChangedArgs e);

        /** A row of an entry was deleted. */
        void entryRowDeleted(String entryKey, int row);
    }

    private final MainEntityType type;
    private DynamicObject data;
    private ChangeListener listener;

    public BaseModel(MainEntityType type) {
        this.type = type;
        this.data = new DynamicObject(type);
    }

    public void setChangeListener(ChangeListener listener) {
        this.listener = listener;
    }

    /** A new row with the fields' default values. */
    public void createNewData() {
        data = new DynamicObject(type);
        Store.initNew(data);
    }

    /** The stored row with this primary key; false when the store holds none. */
    public boolean load(Object pk) {
        DynamicObject row = Store.get(type.getName(), pk);
        if (row != null) {
            data = row;
        }
        return row != null;
    }

    public void setDataEntity(DynamicObject row) {
        data = row;
    }

    /** A multi-language field's value is its OrmLocaleValue, empty when the field holds none. */
    @Override
    public Object getValue(String key) {
        Object v = data.get(key);
        if (type.getProperty(key) instanceof MuliLangTextProp && !(v instanceof LocaleString)) {
            return v == null ? new OrmLocaleValue() : new OrmLocaleValue(v.toString());
        }
        return v;
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject item = entryRow(key, row);
        return item == null ? null : item.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject target = row < 0 ? data : entryRow(key, row);
        if (target == null) {
            return;
        }
        Object old = target.get(key);
        target.set(key, value instanceof DynamicObject ? value : Json.typed(target.getDynamicObjectType().getProperty(key), value));
        Recorder.add("value " + key + (row < 0 ? "" : "[" + row + "]") + " = " + Recorder.show(target.get(key)));
        if (listener != null && !same(old, target.get(key))) {
            IDataEntityProperty p = target.getDynamicObjectType().getProperty(key);
            if (p != null) {
                listener.propertyChanged(new PropertyChangedArgs(p, new ChangeData[] {new ChangeData(Math.max(row, 0), target, old, target.get(key))}));
            }
        }
    }

    /** Whether a value set leaves the field as it was: equal values, or references to the same stored row. */
    private static boolean same(Object old, Object value) {
        if (old instanceof DynamicObject && value instanceof DynamicObject) {
            Object pk = ((DynamicObject) old).getPkValue();
            return old == value || pk != null && pk.equals(((DynamicObject) value).getPkValue());
        }
        return java.util.Objects.equals(old, value);
    }

    /** The entry row that holds the field, by row index; the index just past the last row adds a row. */
    private DynamicObject entryRow(String key, int row) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof kd.bos.dataentity.metadata.ICollectionProperty) {
                DynamicObjectCollection rows = data.getDynamicObjectCollection(p.getName());
                if (rows.getDynamicObjectType().getProperty(key) != null) {
                    return row >= 0 && row < rows.size() ? rows.get(row) : row == rows.size() ? rows.addNew() : null;
                }
            }
        }
        return row < 0 ? data : null;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        return type.getProperty(key);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    public DynamicObject getEntryEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        return rows.size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (row >= 0 && row < rows.size()) {
            rows.remove(row);
            if (listener != null) {
                listener.entryRowDeleted(entryKey, row);
            }
        }
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            deleteEntryRow(entryKey, sorted[i]);
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        for (int row = getEntryRowCount(entryKey) - 1; row >= 0; row--) {
            deleteEntryRow(entryKey, row);
        }
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
        Recorder.add("entry rows = " + rows.size());
    }

    /** The host asks nothing about unsaved changes when a form closes: nothing to mark. */
    @Override
    public void setDataChanged(boolean changed) {
    }
}
