// Host stand-in: EntryProp, an entry of an entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryProp extends DynamicCollectionProperty {
    public EntryProp(String name, String alias, String displayName, DynamicObjectType itemType) {
        super(name, alias, displayName, itemType);
    }
}
