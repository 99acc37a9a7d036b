// Host stand-in: GroupProp, the field that groups a tree list's rows (a group entity or the parent).
package kd.bos.entity.property;

import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;

public class GroupProp extends BasedataProp {
    public GroupProp(String name, String alias, String displayName, String baseEntityId) {
        super(name, alias, displayName, baseEntityId, null);
    }

    public BasedataEntityType getEntityType() {
        return (BasedataEntityType) EntityMetadataCache.getDataEntityType(getBaseEntityId());
    }

    /** The name of the group entity's number field. */
    public String getNumberProp() {
        return "number";
    }

    public boolean isNeedRefreshTree() {
        return true;
    }
}
