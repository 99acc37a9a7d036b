// Host stand-in: BasedataProp, a field referring to a row of a base-data entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;

public class BasedataProp extends DynamicComplexProperty {
    private final String orgProp;

    public BasedataProp(String name, String alias, String displayName, String baseEntityId, String orgProp) {
        super(name, alias, displayName, baseEntityId);
        this.orgProp = orgProp;
    }

    public String getBaseEntityId() {
        return getComplexTypeName();
    }

    /** Name of the org field that decides which rows this field may pick, if any. */
    public String getOrgProp() {
        return orgProp;
    }
}
