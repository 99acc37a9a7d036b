// Host stand-in: NameVersionEntryType, the row type of an entry.
package kd.bos.entity;

public class NameVersionEntryType extends EntryType {
    public NameVersionEntryType(String name, String alias, String dbRouteKey, String displayName) {
        super(name, alias, dbRouteKey, displayName);
    }
}
