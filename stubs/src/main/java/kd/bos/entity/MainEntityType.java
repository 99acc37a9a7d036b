// Host stand-in: MainEntityType, the main entity of a form, with its entries and operations.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

public class MainEntityType extends EntityType {
    private final String appId;

    public MainEntityType(String name, String alias, String dbRouteKey, String displayName, String appId) {
        super(name, alias, dbRouteKey, displayName);
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    /** The fields of the main entity by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            if (!(p instanceof DynamicCollectionProperty)) {
                fields.put(p.getName(), p);
            }
        }
        return fields;
    }

    /** The main entity and every entry and sub-entry below it, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        collect(this, all);
        return all;
    }

    private static void collect(EntityType type, Map<String, EntityType> all) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                EntityType item = (EntityType) ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
                all.put(item.getName(), item);
                collect(item, all);
            }
        }
    }
}
