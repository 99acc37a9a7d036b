// Host stand-in: EntityType, an entity or entry type from the metadata files.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
    public EntityType(String name, String alias, String dbRouteKey, String displayName) {
        super(name, alias, dbRouteKey, displayName);
    }
}
