// Host stand-in: ParentBasedataProp, the parent field of a tree base-data entity.
package kd.bos.entity.property;

public class ParentBasedataProp extends GroupProp {
    public ParentBasedataProp(String name, String alias, String displayName, String baseEntityId) {
        super(name, alias, displayName, baseEntityId);
    }

    public String getLongNumberDLM() {
        return ".";
    }
}
