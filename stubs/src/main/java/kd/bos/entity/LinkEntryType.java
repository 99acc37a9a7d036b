// Host stand-in: LinkEntryType, the row type of an entry.
package kd.bos.entity;

public class LinkEntryType extends EntryType {
    public LinkEntryType(String name, String alias, String dbRouteKey, String displayName) {
        super(name, alias, dbRouteKey, displayName);
    }
}
