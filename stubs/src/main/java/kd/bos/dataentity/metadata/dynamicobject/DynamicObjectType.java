// Host stand-in: DynamicObjectType, a row type built from the metadata files: name, table and properties.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private String alias;
    private String dbRouteKey;
    private LocaleString displayName;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    /** Filled by the host's metadata loader. */
    public DynamicObjectType(String name, String alias, String dbRouteKey, String displayName) {
        this(name);
        this.alias = alias;
        this.dbRouteKey = dbRouteKey;
        this.displayName = displayName == null ? null : new LocaleString(displayName);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public String getDBRouteKey() {
        return dbRouteKey;
    }

    @Override
    public ISimpleProperty getPrimaryKey() {
        IDataEntityProperty p = properties.get("id");
        return p instanceof ISimpleProperty ? (ISimpleProperty) p : null;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    /** Adds a property and makes this type its parent. */
    public void registerProperty(DynamicProperty property) {
        property.parent = this;
        properties.add(property);
    }

    @Override
    public String toString() {
        return name;
    }
}
