// Host stand-in: SubEntryProp, an entry below an entry row.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class SubEntryProp extends EntryProp {
    public SubEntryProp(String name, String alias, String displayName, DynamicObjectType itemType) {
        super(name, alias, displayName, itemType);
    }
}
