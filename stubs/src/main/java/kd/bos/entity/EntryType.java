// Host stand-in: EntryType, the row type of an entry.
package kd.bos.entity;

public class EntryType extends EntityType {
    public EntryType(String name, String alias, String dbRouteKey, String displayName) {
        super(name, alias, dbRouteKey, displayName);
    }
}
