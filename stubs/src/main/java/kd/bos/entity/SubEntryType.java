// Host stand-in: SubEntryType, the row type of an entry.
package kd.bos.entity;

public class SubEntryType extends EntryType {
    public SubEntryType(String name, String alias, String dbRouteKey, String displayName) {
        super(name, alias, dbRouteKey, displayName);
    }
}
