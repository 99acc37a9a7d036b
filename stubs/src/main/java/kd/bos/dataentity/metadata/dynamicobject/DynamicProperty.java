// Host stand-in: DynamicProperty, a property of a row type; reads and writes the row's value by name.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public abstract class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final String alias;
    private final LocaleString displayName;
    private final Object defaultValue;
    DynamicObjectType parent;

    protected DynamicProperty(String name, String alias, String displayName, Object defaultValue) {
        this.name = name;
        this.alias = alias;
        this.displayName = new LocaleString(displayName == null ? name : displayName);
        this.defaultValue = defaultValue;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    @Override
    public Class<?> getPropertyType() {
        return Object.class;
    }

    @Override
    public boolean getReadOnly() {
        return false;
    }

    @Override
    public boolean isDbIgnore() {
        return alias == null || alias.isEmpty();
    }

    @Override
    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(name);
    }

    @Override
    public Object getValueFast(Object dataEntity) {
        return getValue(dataEntity);
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).set(name, value);
    }

    @Override
    public String toString() {
        return name;
    }
}
