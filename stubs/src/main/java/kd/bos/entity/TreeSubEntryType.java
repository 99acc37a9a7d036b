// Host stand-in: TreeSubEntryType, the row type of an entry.
package kd.bos.entity;

public class TreeSubEntryType extends SubEntryType {
    public TreeSubEntryType(String name, String alias, String dbRouteKey, String displayName) {
        super(name, alias, dbRouteKey, displayName);
    }
}
