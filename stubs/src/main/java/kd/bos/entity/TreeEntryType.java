// Host stand-in: TreeEntryType, the row type of an entry.
package kd.bos.entity;

public class TreeEntryType extends EntryType {
    public TreeEntryType(String name, String alias, String dbRouteKey, String displayName) {
        super(name, alias, dbRouteKey, displayName);
    }
}
